/*
 * Runs the DNA depth local job over data/dna for patients P1 and P2, then runs the aggregator over
 * the CSV it wrote, checking both the rows and their JSON grouping by bacterium. A second case
 * asks for a bacterium with no data and expects a single all-zero row with placeholder IDs.
 */
package dell.emc.wwh.library.depthCalculation;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import dell.emc.wwh.library.JobTestSupport;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The DNA depth jobs through their mains, on the data set that ships in data/dna. */
public class DepthCalculationJobsTest extends JobTestSupport {

    private void local(String bacteria) throws Exception {
        // Patient and bacterium IDs are joined with '-'. The output path is the same one the
        // aggregator later reads as its previous results.
        SparkLocal1.main(new String[]{"--inputPath", new File("data/dna").getAbsolutePath(), "--previousResults", "none",
                "--outputPath", local(1, null), "--patientIDsSam", "P1-P2", "--bacteriaIDs", bacteria, "--jobName", "test"});
    }

    @Test
    public void localRowsPerPatientAndBacteriumSkipMissingFilesAndAreGroupedByBacterium() throws Exception {
        local("B1-B2");
        // Only P1 rows are expected, so a patient with no readable file for a bacterium is left
        // out rather than failing the job.
        assertEquals(List.of("0.2,0.75,20,2,3,P1,B1", "0.25,1.0,10,1,1,P1,B2"), csvRows(local(1, null)));

        SparkAggregator1.main(new String[]{"--previousResults", local(1, null), "--outputPath", global(1), "--jobName", "test"});
        JsonObject out = json(global(1));
        assertEquals("dna_sequencing", out.get("OperationName").getAsString());
        assertEquals(2, out.getAsJsonArray("dna").size());
        for (int i = 0; i < 2; i++) {
            JsonObject group = out.getAsJsonArray("dna").get(i).getAsJsonObject();
            String bacterium = group.keySet().iterator().next();
            JsonObject row = group.getAsJsonArray(bacterium).get(0).getAsJsonObject();
            assertEquals(bacterium, row.get("bacteriaID").getAsString());
            // 0.225 is (0.2 + 0.25) / 2, the mean of the first column over both local rows, and it
            // is expected in each bacterium's group alike.
            assertEquals(0.225, row.get("avgDepth").getAsDouble(), 1e-9);
        }
    }

    @Test
    public void localWritesOneZeroRowWhenNothingCouldBeRead() throws Exception {
        local("B9");
        assertEquals(List.of("0.0,0.0,0,0,0,patientID,bacteriaID"), csvRows(local(1, null)));
    }
}
