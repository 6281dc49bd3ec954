package dell.emc.wwh.library;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.SparkSession;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared pieces of the job tests: one SparkSession for the JVM (the jobs' own getOrCreate finds it),
 * a temporary base folder laid out as the platform lays it, and readers of the jobs' outputs.
 */
public abstract class JobTestSupport {

    /**
     * A new folder per test keeps one test's iteration outputs from being read by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A job's main method. */
    protected interface Main {
        void main(String[] args) throws Exception;
    }

    /** Runs a local job on the first input as this cluster and on the second as cluster_2, with the same options. */
    protected void locals(Main job, int iteration, String previousResults, String self, String other, String... options) throws Exception {
        // Both runs share the same options and previous results, differing only in input and
        // output folder.
        job.main(options(List.of("--inputPath", self, "--previousResults", previousResults, "--outputPath", local(iteration, null)), options));
        job.main(options(List.of("--inputPath", other, "--previousResults", previousResults, "--outputPath", local(iteration, "cluster_2")), options));
    }

    /** Runs an aggregator over the given previous results, writing {@code <base>/intermediate/<iteration>/global}. */
    protected void aggregate(Main job, int iteration, String previousResults, String... options) throws Exception {
        job.main(options(List.of("--previousResults", previousResults, "--outputPath", global(iteration)), options));
    }

    /** The given folders under both clusters' local outputs, comma-separated as the platform passes them. */
    protected String previous(int iteration, String... folders) {
        List<String> paths = new ArrayList<>();
        // null stands for this cluster, which is always listed before cluster_2.
        for (String cluster : new String[]{null, "cluster_2"}) {
            for (String name : folders) {
                // An empty name yields the local output folder itself.
                paths.add(local(iteration, cluster) + (name.isEmpty() ? "" : "/" + name));
            }
        }
        return String.join(",", paths);
    }

    private static String[] options(List<String> first, String... options) {
        List<String> all = new ArrayList<>(first);
        // jobName comes before the caller's options.
        all.addAll(List.of("--jobName", "test"));
        all.addAll(List.of(options));
        return all.toArray(new String[0]);
    }

    protected static SparkSession spark() {
        // getOrCreate hands back the session already running in this JVM.
        return SparkSession.builder().appName("tests").getOrCreate();
    }

    /** Writes the lines to a new file under the temporary folder and returns its path. */
    protected String file(String name, String... lines) throws IOException {
        Path path = folder.getRoot().toPath().resolve(name);
        // Parent folders are created, so nested names such as "wrong/percentile/part.csv" work.
        Files.createDirectories(path.getParent());
        Files.write(path, List.of(lines));
        return path.toString();
    }

    /** {@code <base>/intermediate/<iteration>/local/0} or, for another cluster, {@code .../from_<cluster>/__self__/local/0}. */
    protected String local(int iteration, String cluster) {
        String base = folder.getRoot() + "/base/intermediate/" + iteration;
        return cluster == null ? base + "/local/0" : base + "/from_" + cluster + "/__self__/local/0";
    }

    protected String global(int iteration) {
        return folder.getRoot() + "/base/intermediate/" + iteration + "/global";
    }

    /** All lines of the part files in a job's output folder. */
    protected static List<String> lines(String dir) throws IOException {
        List<String> all = new ArrayList<>();
        try (Stream<Path> files = Files.list(new File(dir).toPath())) {
            // Only files starting with "part-" count, which leaves out _SUCCESS and the
            // ".part-…crc" files; sorting keeps the order stable.
            for (Path part : files.filter(p -> p.getFileName().toString().startsWith("part-")).sorted().collect(Collectors.toList())) {
                all.addAll(Files.readAllLines(part));
            }
        }
        return all;
    }

    /** The one JSON object that an aggregator writes. */
    protected static JsonObject json(String dir) throws IOException {
        // Lines are joined with no separator, so an object split over lines or part files parses
        // as one.
        return JsonParser.parseString(String.join("", lines(dir))).getAsJsonObject();
    }

    /** The first row of a result list in an aggregator's JSON. */
    protected static JsonObject first(JsonObject out, String key) {
        return out.getAsJsonArray(key).get(0).getAsJsonObject();
    }

    /** The rows of a CSV output folder without their headers. */
    protected static List<String> csvRows(String dir) throws IOException {
        List<String> rows = lines(dir);
        String header = rows.get(0);
        // Each part file repeats the header, so every line equal to the first one is dropped,
        // including any data row identical to it.
        return rows.stream().filter(r -> !r.equals(header)).collect(Collectors.toList());
    }
}
