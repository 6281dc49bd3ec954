/*
 * Runs the multi-step jobs end to end through their main methods, with one CSV file for this
 * cluster and one for cluster_2. Each iteration's local jobs read the previous global folder. The
 * aggregator reads both clusters' local folders, which previous() joins with commas. The
 * percentile jobs bisect until the aggregator writes a DONE_ folder, and the standard deviation
 * uses the first iteration's global average. A further test checks that the aggregators report bad
 * input as a RuntimeException caused by a BaseException.
 */
package dell.emc.wwh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import dell.emc.datascience.exceptions.BaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The iterative flows through their mains: iteration N of each cluster's local job writes under
 * {@code intermediate/N}, and the next iteration's local jobs read that iteration's global output.
 */
public class IterativeJobsTest extends JobTestSupport {

    /**
     * Shared by every percentile step: column "value", minRecords 1, precision 2 and the 50th
     * percentile.
     */
    private static final String[] PERCENTILE = {"--column", "value", "--minRecords", "1", "--precision", "2", "--percentileK", "50"};

    private String[] data() throws Exception {
        // Together the two files hold 15 values whose sorted 8th value is 8.
        return new String[]{file("a.csv", "value", "1.5", "2.25", "3", "4.75", "5.5", "6", "7.25", "8", "9.5", "10"),
                file("b.csv", "value", "11", "12.5", "13", "14.25", "15")};
    }

    private static String[] with(String[] options, String... more) {
        // Returns the options followed by the extra ones in a new array; neither input is changed.
        String[] all = new String[options.length + more.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(more, 0, all, options.length, more.length);
        return all;
    }

    /**
     * Repeats a local job and its aggregator from iteration 2 on, each reading the global output before it,
     * until the aggregator writes DONE_; returns that last iteration.
     */
    private int untilDone(Main local, Main aggregator, String localResults, String[] in, String[] options) throws Exception {
        // The count starts at 1 because step 1 has already run, so the first pass is iteration 2.
        int n = 1;
        do {
            n++;
            // The local jobs read only the part files of the previous global folder.
            locals(local, n, global(n - 1) + "/part-*", in[0], in[1], options);
            // An empty localResults gives the aggregator the local folders themselves, while
            // "part-*" gives it their part files.
            aggregate(aggregator, n, previous(n, localResults), "--precision", "2");
        } while (!new File(global(n) + "/DONE_").exists() && n < 20);
        return n;
    }

    @Test
    public void percentileBisectsToTheCandidateAndPicksTheFinalPercentile() throws Exception {
        String[] in = data();
        // Step 1 also builds a 3-slice histogram over 0..15 next to the local percentiles.
        locals(dell.emc.wwh.library.percentile.SparkLocal1::main, 1, "none", in[0], in[1],
                with(PERCENTILE, "--slices", "3", "--min", "0", "--max", "15"));
        aggregate(dell.emc.wwh.library.percentile.SparkAggregator1::main, 1, previous(1, "percentile", "histogram"), "--precision", "2");
        int n = untilDone(dell.emc.wwh.library.percentile.SparkLocal2::main, dell.emc.wwh.library.percentile.SparkAggregator2::main, "",
                in, PERCENTILE);
        // Bisection ran from iteration 2 to 11, which is ten rounds.
        assertEquals("ten rounds of step 2", 11, n);
        // The candidate 800 (8.00) is the 8th of the 15 sorted values.
        assertTrue(csvRows(global(n) + "/DONE_").get(0).contains(",800,"));

        // Steps 3 and 4 follow at n + 1 and n + 2. Step 3 reads the DONE_ folder, and step 4 reads
        // step 3's global folder.
        locals(dell.emc.wwh.library.percentile.SparkLocal3::main, n + 1, global(n) + "/DONE_", in[0], in[1], PERCENTILE);
        aggregate(dell.emc.wwh.library.percentile.SparkAggregator3::main, n + 1, previous(n + 1, ""), "--precision", "2");
        locals(dell.emc.wwh.library.percentile.SparkLocal4::main, n + 2, global(n + 1), in[0], in[1], PERCENTILE);
        aggregate(dell.emc.wwh.library.percentile.SparkAggregator4::main, n + 2, previous(n + 2, ""), "--precision", "2");

        JsonObject out = json(global(n + 2));
        // The final percentile is 8.75, halfway between 8 and 9.5, while each cluster's own median
        // is 5.5 and 13.
        assertEquals(8.75, first(out, "percentile").get("percentile").getAsDouble(), 1e-9);
        JsonObject locals = out.getAsJsonObject("localOutputs");
        assertEquals(5.5, first(locals.getAsJsonObject("self"), "percentile").get("percentile").getAsDouble(), 1e-9);
        assertEquals(13.0, first(locals.getAsJsonObject("cluster_2"), "percentile").get("percentile").getAsDouble(), 1e-9);
        // Three slices plus the two open ones give five histogram rows.
        assertEquals(5, out.getAsJsonArray("histogram").size());
    }

    @Test
    public void privacyPreservingPercentileEndsWithBoundsAroundThePercentile() throws Exception {
        String[] in = data();
        String[] options = with(PERCENTILE, "--securityPoints", "1");
        locals(dell.emc.wwh.library.priv_pres_percentile.SparkLocal1::main, 1, "none", in[0], in[1],
                with(options, "--slices", "3", "--min", "0", "--max", "15"));
        aggregate(dell.emc.wwh.library.priv_pres_percentile.SparkAggregator1::main, 1, previous(1, "percentile", "histogram"), "--precision", "2");
        int n = untilDone(dell.emc.wwh.library.priv_pres_percentile.SparkLocal2::main,
                dell.emc.wwh.library.priv_pres_percentile.SparkAggregator2::main, "part-*", in, options);
        // Here the bisection stops after iterations 2 and 3.
        assertEquals(3, n);

        JsonObject out = json(global(n) + "/DONE_");
        JsonObject bounds = first(out, "percentile");
        assertEquals(7.37, bounds.get("LowerBoundPercentile").getAsDouble(), 1e-9);
        assertEquals(9.25, bounds.get("UpperBoundPercentile").getAsDouble(), 1e-9);
        // A TreeSet sorts the keys, so the check does not depend on the JSON's key order.
        assertEquals(List.of("_cluster_2", "self"), List.copyOf(new java.util.TreeSet<>(out.getAsJsonObject("localOutputs").keySet())));
    }

    @Test
    public void percentileStepsFailWhenTheirColumnsAreMissing() throws Exception {
        // The header holds neither a percentile nor a globalCount column.
        String[] withoutPercentileOrGlobalCount = {"count,lowerBoundBelow,upperBoundBelow,lowerBoundAbove,upperBoundAbove", "1,1,1,1,1"};
        // The same bad file sits under both the percentile and the histogram subfolders, joined as
        // one previousResults value.
        String wrong = file("wrong/percentile/part.csv", withoutPercentileOrGlobalCount) + "," + file("wrong/histogram/part.csv", withoutPercentileOrGlobalCount);
        List<Main> aggregators = List.of(dell.emc.wwh.library.percentile.SparkAggregator1::main, dell.emc.wwh.library.percentile.SparkAggregator2::main,
                dell.emc.wwh.library.percentile.SparkAggregator3::main, dell.emc.wwh.library.percentile.SparkAggregator4::main,
                dell.emc.wwh.library.priv_pres_percentile.SparkAggregator1::main, dell.emc.wwh.library.priv_pres_percentile.SparkAggregator2::main);
        List<ThrowingRunnable> jobs = new ArrayList<>();
        for (Main aggregator : aggregators) {
            jobs.add(() -> aggregate(aggregator, 1, wrong, "--precision", "2"));
        }
        // A global row with a loopNumber but no candidate columns for the local step 2.
        String globalWithoutCandidate = file("global/part.csv", "loopNumber", "1");
        jobs.add(() -> dell.emc.wwh.library.priv_pres_percentile.SparkLocal2.main(with(PERCENTILE, "--securityPoints", "1",
                "--inputPath", file("values.csv", "value", "1"), "--previousResults", globalWithoutCandidate, "--outputPath", local(2, null), "--jobName", "test")));
        for (ThrowingRunnable job : jobs) {
            // Each main must wrap the executor's BaseException as the cause of the
            // RuntimeException it throws.
            assertTrue(assertThrows(RuntimeException.class, job).getCause() instanceof BaseException);
        }
    }

    @Test
    public void standardDeviationUsesTheGlobalAverageOfTheFirstIteration() throws Exception {
        String[] in = data();
        String[] options = {"--column", "value", "--minRecords", "1"};
        locals(dell.emc.wwh.library.standardDeviation.SparkLocal1::main, 1, "none", in[0], in[1], options);
        aggregate(dell.emc.wwh.library.standardDeviation.SparkAggregator1::main, 1, previous(1, ""));
        // Count 15, sum 57.75 + 65.75 = 123.5, and average 123.5 / 15 ≈ 8.2333.
        assertEquals(List.of("15,123.5,8.233333333333333"), csvRows(global(1)));
        locals(dell.emc.wwh.library.standardDeviation.SparkLocal2::main, 2, global(1), in[0], in[1], options);
        aggregate(dell.emc.wwh.library.standardDeviation.SparkAggregator2::main, 2, previous(2, ""));
        String[] row = csvRows(global(2)).get(0).split(",");
        assertEquals("15", row[2]);
        // The squared deviations from 8.2333 add up to about 269.43, and √(269.43 / 15) ≈ 4.2382.
        assertEquals(4.2382, Double.parseDouble(row[3]), 1e-4);
    }
}
