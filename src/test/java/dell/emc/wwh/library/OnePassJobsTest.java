/*
 * Runs each one-pass job's local main for two clusters, then its aggregator, and reads the single
 * JSON object that the aggregator writes. Most jobs share the values 10, 20 and 30 for this
 * cluster and 40 and 50 for cluster_2, so totals, extremes and slice counts can be worked out by
 * hand. The contingency table and the preprocessor use their own files, and the preprocessor runs
 * alone on one input.
 */
package dell.emc.wwh.library;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Each one-pass job through its mains: a local job on two clusters' data, then its aggregator.
 */
public class OnePassJobsTest extends JobTestSupport {

    /**
     * Writes both inputs, runs the local job as iteration 1 with "none" as previous results,
     * aggregates the named subfolders of both clusters, and parses the global output.
     */
    private JsonObject twoClusters(Main local, Main aggregator, String[] folders, String... options) throws Exception {
        String a = file("a.csv", "value", "10", "20", "30");
        String b = file("b.csv", "value", "40", "50");
        locals(local, 1, "none", a, b, options);
        aggregate(aggregator, 1, previous(1, folders));
        return json(global(1));
    }

    @Test
    public void sumAddsBothClustersAndKeepsTheLocalOutputs() throws Exception {
        JsonObject out = twoClusters(dell.emc.wwh.library.sum.SparkLocal1::main, dell.emc.wwh.library.sum.SparkAggregator1::main,
                new String[]{"sum"}, "--column", "value", "--minRecords", "1");
        // 10 + 20 + 30 + 40 + 50 = 150; the local outputs keep 60 and 90 as strings.
        assertEquals(150.0, first(out, "sum").get("sum").getAsDouble(), 0);
        JsonObject locals = out.getAsJsonObject("localOutputs");
        assertEquals("60.0", first(locals.getAsJsonObject("self"), "sum").get("sum").getAsString());
        assertEquals("90.0", first(locals.getAsJsonObject("_cluster_2"), "sum").get("sum").getAsString());
        assertEquals("sum", out.get("OperationName").getAsString());
    }

    @Test
    public void countAddsTheRowsOfBothClusters() throws Exception {
        JsonObject out = twoClusters(dell.emc.wwh.library.count.SparkLocal1::main, dell.emc.wwh.library.count.SparkAggregator1::main,
                new String[]{"count"});
        // The count job takes no column; it gets 3 + 2 = 5 rows.
        assertEquals(5, first(out, "count").get("count").getAsLong());
        assertEquals("3", first(out.getAsJsonObject("localOutputs").getAsJsonObject("self"), "count").get("count").getAsString());
    }

    @Test
    public void averageWeighsEachClusterByItsCountAndMergesTheHistograms() throws Exception {
        JsonObject out = twoClusters(dell.emc.wwh.library.average.SparkLocal1::main, dell.emc.wwh.library.average.SparkAggregator1::main,
                new String[]{"average", "histogram"}, "--column", "value", "--minRecords", "1", "--slices", "2");
        JsonObject average = first(out, "average");
        // 150 / 5 = 30, and the merged slices must hold all five values between them.
        assertEquals(30.0, average.get("average").getAsDouble(), 1e-9);
        assertEquals(5, average.get("count").getAsLong());
        assertEquals(150.0, average.get("sum").getAsDouble(), 0);
        long total = 0;
        for (JsonElement slice : out.getAsJsonArray("histogram")) {
            total += slice.getAsJsonObject().get("count").getAsLong();
        }
        assertEquals(5, total);
    }

    @Test
    public void maximumAndMinimumTakeTheExtremesOfAllClusters() throws Exception {
        JsonObject max = twoClusters(dell.emc.wwh.library.maximum.SparkLocal1::main, dell.emc.wwh.library.maximum.SparkAggregator1::main,
                new String[]{"maximum"}, "--column", "value", "--minRecords", "1");
        assertEquals(50.0, first(max, "maximum").get("max").getAsDouble(), 0);
        // Starts the minimum run in an empty folder, because it writes to the same paths as the
        // maximum run.
        folder.delete();
        folder.create();
        JsonObject min = twoClusters(dell.emc.wwh.library.minimum.SparkLocal1::main, dell.emc.wwh.library.minimum.SparkAggregator1::main,
                new String[]{"minimum"}, "--column", "value", "--minRecords", "1");
        assertEquals(10.0, first(min, "minimum").get("min").getAsDouble(), 0);
    }

    @Test
    public void histogramAddsTheSliceCountsOfBothClusters() throws Exception {
        JsonObject out = twoClusters(dell.emc.wwh.library.histogram.SparkLocal1::main, dell.emc.wwh.library.histogram.SparkAggregator1::main,
                new String[]{"histogram"}, "--column", "value", "--min", "15", "--max", "45", "--slices", "3");
        List<String> slices = new ArrayList<>();
        for (JsonElement slice : out.getAsJsonArray("histogram")) {
            slices.add(slice.getAsJsonObject().get("slice").getAsString() + "=" + slice.getAsJsonObject().get("count").getAsLong());
        }
        // With 15..45 in 3 slices, 10 falls below, 20, 30 and 40 take one inner slice each, and 50
        // falls above.
        assertEquals(List.of("(-∞, 15.00)=1", "(15.00, 25.00)=1", "(25.00, 35.00)=1", "(35.00, 45.00)=1", "(45.00, ∞)=1"), slices);
    }

    @Test
    public void contingencyTableAddsBothClustersTables() throws Exception {
        // Together the two files hold alive/A twice, alive/B twice, dead/A once and dead/B once.
        String a = file("a.csv", "status,tment", "alive,A", "dead,B", "alive,B", "alive,A");
        String b = file("b.csv", "status,tment", "dead,A", "alive,B");
        locals(dell.emc.wwh.library.ContingencyTable.SparkLocal1::main, 1, "none", a, b, "--status", "status", "--tment", "tment");
        // The empty folder name gives the aggregator both local folders whole.
        aggregate(dell.emc.wwh.library.ContingencyTable.SparkAggregator1::main, 1, previous(1, ""));
        List<String> rows = new ArrayList<>();
        for (JsonElement row : json(global(1)).getAsJsonArray("contingency-table")) {
            JsonObject r = row.getAsJsonObject();
            rows.add(r.get("status_tment").getAsString() + " A=" + r.get("A").getAsLong() + " B=" + r.get("B").getAsLong());
        }
        // Each row is one status, with its counts per treatment added across both clusters.
        assertEquals(List.of("alive A=2 B=2", "dead A=1 B=1"), rows);
    }

    @Test
    public void preprocessorKeepsTheRowsThatMatchTheFilter() throws Exception {
        String in = file("v.csv", "id,value", "1,10", "2,20", "3,30");
        String out = folder.getRoot() + "/filtered";
        // The preprocessor takes no previous results and writes the matching rows as CSV.
        dell.emc.wwh.library.preprocessing.Preprocessor.main(new String[]{"--inputPath", in, "--outputPath", out,
                "--filters", "value > 15", "--jobName", "test"});
        // Only the rows with a value above 15 stay; csvRows drops the header line.
        assertEquals(List.of("2,20", "3,30"), csvRows(out));
    }
}
