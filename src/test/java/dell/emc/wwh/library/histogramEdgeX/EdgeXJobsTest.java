/*
 * Tests the EdgeX temperature histogram jobs against HDFS and a catalog server that are started
 * once for the whole class from a temporary folder. Two thermostat devices have event files, and a
 * third points at a file that is never written. The local job finds its devices through the
 * catalog, CatalogDataBuilder is called directly against the catalog URL, and the aggregator is
 * fed two hand-written cluster outputs.
 */
package dell.emc.wwh.library.histogramEdgeX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dell.emc.wwh.library.JobTestSupport;
import dell.emc.wwh.library.utils.CatalogDataBuilder;
import dell.emc.wwh.stubs.EdgeXServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EdgeX histogram jobs against the real HDFS and the catalog stand-in, both started here from the
 * same environment variables that the local job reads.
 */
public class EdgeXJobsTest extends JobTestSupport {

    /**
     * Shared by every test in the class: it is created in startServices and closed in
     * stopServices, so the ports are bound only once.
     */
    private static EdgeXServices services;

    /**
     * Builds one JSON event line with the given temperature reading. Every event also carries a
     * humidity of 40, which the histogram must leave out because only the first reading type
     * counts.
     */
    private static String event(String id, String device, String temperature) {
        return "{\"id\":\"" + id + "\",\"device\":\"" + device + "\",\"created\":1,\"modified\":1,\"origin\":1,\"pushed\":1,"
                + "\"readings\":[{\"name\":\"temperature\",\"value\":\"" + temperature + "\"},{\"name\":\"humidity\",\"value\":\"40\"}]}";
    }

    @BeforeClass
    public static void startServices() throws Exception {
        Path dir = Files.createTempDirectory("edgex");
        Files.createDirectories(dir.resolve("edgex"));
        Files.write(dir.resolve("edgex/thermo-1.json"), List.of(event("e1", "thermo-1", "60"), event("e2", "thermo-1", "120"),
                event("e3", "thermo-1", "310")));
        Files.write(dir.resolve("edgex/thermo-2.json"), List.of(event("e4", "thermo-2", "45"), event("e5", "thermo-2", "200")));
        // thermo-3's coreDataLocation names a file that is never created, so it covers a device
        // whose data cannot be read.
        Files.writeString(dir.resolve("catalog.json"), "{\"instances\": ["
                + "{\"class\": \"DeviceProfile\", \"name\": \"thermostat\", \"had_by\": [\"thermo-1\", \"thermo-2\", \"thermo-3\"]},"
                + "{\"class\": \"Device\", \"name\": \"thermo-1\", \"coreDataLocation\": \"edgex/thermo-1.json\"},"
                + "{\"class\": \"Device\", \"name\": \"thermo-2\", \"coreDataLocation\": \"edgex/thermo-2.json\"},"
                + "{\"class\": \"Device\", \"name\": \"thermo-3\", \"coreDataLocation\": \"edgex/missing.json\"}]}");
        services = new EdgeXServices(dir.resolve("catalog.json"));
    }

    @AfterClass
    public static void stopServices() {
        services.close();
    }

    /**
     * Flattens the histogram array into "slice=count" strings in array order, so the assertions
     * also check the order of the slices.
     */
    private static List<String> slices(JsonObject out) {
        List<String> slices = new ArrayList<>();
        for (JsonElement slice : out.getAsJsonArray("histogram")) {
            slices.add(slice.getAsJsonObject().get("slice").getAsString() + "=" + slice.getAsJsonObject().get("count").getAsLong());
        }
        return slices;
    }

    private void local(String output, String profiles) throws Exception {
        // Profiles and reading types are each joined with "$#$". Input and previous results are
        // "none" because the events come from the catalog and HDFS.
        SparkLocal1.main(new String[]{"--inputPath", "none", "--previousResults", "none", "--outputPath", output,
                "--deviceProfiles", profiles, "--readingType", "temperature$#$humidity", "--jobName", "test"});
    }

    @Test
    public void localJobHistogramsTheFirstReadingTypeOfTheFirstProfile() throws Exception {
        local(local(1, null), "thermostat$#$meter");
        JsonObject out = json(local(1, null));
        // Temperatures 60, 120, 310, 45 and 200 fall into 50-wide slices from 50 to 300, with open
        // ends below and above. 45 lands below 50 and 310 above 300. The value 200 is counted in
        // (200, 250), so a value on a boundary goes to the slice it starts.
        assertEquals(List.of("(-∞, 50.00)=1", "(50.00, 100.00)=1", "(100.00, 150.00)=1", "(150.00, 200.00)=0",
                "(200.00, 250.00)=1", "(250.00, 300.00)=0", "(300.00, ∞)=1"), slices(out));
        assertEquals("histogram", out.getAsJsonArray("operations").get(0).getAsString());
    }

    @Test
    public void localJobWritesAnEmptyOutputWhenNoProfileMatches() throws Exception {
        // The catalog has no profile named meter, so the output holds nothing but empty lines.
        local(local(1, null), "meter");
        assertTrue(lines(local(1, null)).stream().allMatch(String::isEmpty));
    }

    @Test
    public void catalogDataBuilderSkipsADeviceWhoseFileCannotBeRead() {
        // Reads the same variable the services read, with the same fallback of 7777, so this URL
        // reaches the server started above.
        String catalog = "http://localhost:" + System.getenv().getOrDefault("WWH_CATALOG_PORT", "7777") + "/catalog/v1/";
        List<Row> rows = new CatalogDataBuilder(catalog, "classes/%s/instances?select=name", "instances/%s")
                .buildData(null, spark(), new String[]{"thermostat"}).select("device").distinct().sort("device").collectAsList();
        // The missing file for thermo-3 yields no rows, so only two distinct devices remain.
        assertEquals("[[thermo-1], [thermo-2]]", rows.toString());
    }

    @Test
    public void aggregatorAddsTheHistogramsOfAllClusters() throws Exception {
        String histogram = "{\"histogram\":[{\"count\":1,\"max\":50.0,\"min\":\"-Infinity\",\"slice\":\"(-∞, 50.00)\"},"
                + "{\"count\":%d,\"max\":100.0,\"min\":50.0,\"slice\":\"(50.00, 100.00)\"}],\"operations\":[\"histogram\"]}";
        // This cluster's output is at local/0 and cluster 2's is under from_cluster_2/__self__.
        // The two differ only in the second slice's count, 2 versus 5.
        file("base/intermediate/1/local/0/part-00000.json", String.format(histogram, 2));
        file("base/intermediate/1/from_cluster_2/__self__/local/0/part-00000.json", String.format(histogram, 5));
        aggregate(SparkAggregator1::main, 1, previous(1, ""));
        JsonObject out = json(global(1));
        // Counts add slice by slice: the first slice gives 1 + 1 = 2, the second 2 + 5 = 7.
        assertEquals(List.of("(-∞, 50.00)=2", "(50.00, 100.00)=7"), slices(out));
        // localOutputs has one key per source, "__self__" for this cluster and "cluster_2" for the
        // other. The keys are sorted before comparing so the test does not depend on JSON key
        // order.
        assertEquals(List.of("__self__", "cluster_2"), new ArrayList<>(new java.util.TreeSet<>(out.getAsJsonObject("localOutputs").keySet())));
    }
}
