package dell.emc.wwh.library.sum;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import dell.emc.wwh.library.JobTestSupport;

import org.junit.Test;

public class SumJobTest extends JobTestSupport {

    @Test
    public void sumsBothClustersAndKeepsTheLocalOutputs() throws Exception {
        String a = file("a.csv", "value", "10", "20", "30");
        String b = file("b.csv", "value", "40", "50");
        SparkLocal1.main(new String[]{"--inputPath", a, "--previousResults", "none", "--outputPath", local(1, null),
                "--column", "value", "--minRecords", "1", "--jobName", "sum"});
        SparkLocal1.main(new String[]{"--inputPath", b, "--previousResults", "none", "--outputPath", local(1, "cluster2"),
                "--column", "value", "--minRecords", "1", "--jobName", "sum"});
        SparkAggregator1.main(new String[]{"--previousResults", local(1, null) + "/sum," + local(1, "cluster2") + "/sum",
                "--outputPath", global(1), "--jobName", "sum"});

        JsonObject out = json(global(1));
        assertEquals(150.0, out.getAsJsonArray("sum").get(0).getAsJsonObject().get("sum").getAsDouble(), 0);
        JsonObject locals = out.getAsJsonObject("localOutputs");
        assertEquals("60.0", locals.getAsJsonObject("self").getAsJsonArray("sum").get(0).getAsJsonObject().get("sum").getAsString());
        assertEquals("90.0", locals.getAsJsonObject("_cluster2").getAsJsonArray("sum").get(0).getAsJsonObject().get("sum").getAsString());
        assertEquals("sum", out.get("OperationName").getAsString());
    }
}
