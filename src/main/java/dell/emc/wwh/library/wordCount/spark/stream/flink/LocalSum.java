/*
 * Sums the count column of the word,count lines held in prevResult and ignores the data stream.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.LocalJob;

import java.util.Arrays;
import java.util.stream.Stream;

public class LocalSum implements LocalJob {

    @Override
    public ComputationResult execute(Stream<String> data, String prevResult, int iterationId) {
        // prevResult must be non-null; "a,2\nb,3" gives "5".
        return new ComputationResult(String.valueOf(Arrays.asList(prevResult.split("\n"))
                .stream().mapToInt(l -> {
                    String[] entry = l.split(",");
                    // Each line needs a comma followed by an integer, or parsing throws.
                    return Integer.valueOf(entry[1]);
                }).sum()), true);
    }
}
