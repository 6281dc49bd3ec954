/*
 * Merges word,count lines from several sources into one list and adds up the counts of repeated
 * words. The merged list is returned as newline-joined word,count lines with the flag true.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.GlobalJob;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GlobalWordCount implements GlobalJob {

    @Override
    public ComputationResult execute(Stream<String> data, String prevResult, int iterationId) {
        return new ComputationResult(data
                .flatMap(l -> Stream.of(l.split("\n")))
                .map(x -> {
                    String[] splittedData = x.split(",");
                    // A line without a comma makes splittedData[1] throw; any fields after the
                    // second are ignored.
                    return new AbstractMap.SimpleEntry<>(splittedData[0], Integer.valueOf(splittedData[1]));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum))
                .entrySet().stream()
                .map(e -> e.getKey() + "," + e.getValue())
                .collect(Collectors.joining("\n")), true);
    }
}
