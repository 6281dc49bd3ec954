/*
 * Turns raw text into word counts: it splits on spaces, keeps only letters, lowercases and drops
 * empty tokens, then counts each word and returns alphabetical word,count lines with the flag
 * true.
 */
package dell.emc.wwh.library.wordCount.spark.stream.flink;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.LocalJob;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.stream.Stream;

/**
 * The idea of this algorithm is spliting the single record to list of pair
 */

public class LocalWordCount implements LocalJob {

    @Override
    public ComputationResult execute(Stream<String> data, String prevResult, int iterationId) {
        return new ComputationResult(data
                .flatMap(m -> Arrays.stream(m.trim().split(" ")))
                .map(word -> word.replaceAll("[^a-zA-Z]", "").toLowerCase().trim())
                .filter(word -> word.length() > 0)
                .map(word -> new AbstractMap.SimpleEntry<>(word, 1))
                .sorted(Comparator.comparing(AbstractMap.SimpleEntry::getKey))
                .sequential()
                .reduce(new LinkedHashMap<String, Integer>(),
                        (acc, entry) -> {
                            // compute stores 1 for a new word or adds one, so "b a b" yields
                            // "a,1\nb,2".
                            acc.put(entry.getKey(), acc.compute(entry.getKey(),
                                    (k, v) -> {
                                        return (v == null) ? 1 : v + 1;
                                    }));
                            return acc;
                        }, (m1, m2) -> m1)
                .entrySet().stream()
                .map(e -> e.getKey() + "," + e.getValue())
                .reduce((a, b) -> a + "\n" + b)
                .orElse(null), true);
    }
}
