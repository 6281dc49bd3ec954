/*
 * Divides each incoming number by four and sums the results, setting the flag while the total
 * stays below one.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.GlobalJob;

import java.util.stream.Stream;

public class Divider implements GlobalJob {

    @Override
    public ComputationResult execute(Stream<String> data, String prevResult, int iterationId) {
        // Inputs "2" and "6" give 0.5 + 1.5 = 2.0, so the flag is false.
        double result = data.mapToDouble(Double::valueOf)
                .map((i) -> i / 4)
                .sum();
        return new ComputationResult(String.valueOf(result), result < 1);
    }

}
