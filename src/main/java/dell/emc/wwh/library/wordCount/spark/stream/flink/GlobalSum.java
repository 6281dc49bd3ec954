/*
 * Totals the integers in the incoming strings, one number per line, and always sets the flag to
 * true.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.GlobalJob;

import java.util.stream.Stream;

public class GlobalSum implements GlobalJob {

    @Override
    public ComputationResult execute(Stream<String> data, String prevResult, int iterationId) {
        // Inputs "3\n4" and "5" give "12"; a non-integer line throws NumberFormatException.
        return new ComputationResult(String.valueOf(data
                .flatMap(l -> Stream.of(l.split("\n")))
                .mapToInt(Integer::valueOf).sum()), true);
    }

}
