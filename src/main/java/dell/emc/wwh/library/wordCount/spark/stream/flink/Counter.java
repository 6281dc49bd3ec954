/*
 * Counts the local records once, then repeats that count on every later iteration.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.LocalJob;

import java.util.stream.Stream;

public class Counter implements LocalJob {

    @Override
    public ComputationResult execute(Stream<String> stream, String prevResult, int iterationId) {
        ComputationResult result;
        /* init case */
        if (prevResult == null) {
            // count() consumes the stream, so it cannot be read again; three input lines give "3".
            result = new ComputationResult(String.valueOf(stream.count()), true);
            /* subsequent iterations case */
        } else {
            // The stream is left unread on this branch.
            result = new ComputationResult(prevResult, true);
        }
        return result;
    }
}
