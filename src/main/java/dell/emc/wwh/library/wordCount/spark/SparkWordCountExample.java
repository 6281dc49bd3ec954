/*
 * Spark driver that counts the words in the text at args[0], writes key,count lines under args[1]
 * with args[2] as the application name, then collects those lines and logs each one.
 */
package dell.emc.wwh.library.wordCount.spark;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Example of word count in spark.
 */
public class SparkWordCountExample {

    private static final Logger LOG = LoggerFactory.getLogger(SparkWordCountExample.class);

    public static void main(String[] args) throws Exception {
        LOG.info("dell.emc.wwh.spark.example.SparkWordCountExample.main()");
        String inputFile = args[0];
        String outputFile = args[1];
        LOG.info("input:" + inputFile + "\toutput:" + outputFile);

        SparkConf conf = new SparkConf().setAppName(args[2]);
        JavaSparkContext sc = new JavaSparkContext(conf);
        JavaRDD<String> textFile = sc.textFile(inputFile);

        // Periods and commas are removed and lines are split on single spaces, so "Hi, hi." yields
        // Hi and hi as separate case-sensitive words, and two spaces in a row yield an
        // empty-string word.
        JavaRDD<String> words = textFile.flatMap(
                line -> {
                    // do some 'preprocessing'
                    return Arrays.asList(line.replace(".", "").
                            replace(",", "").split(" ")).iterator();
                }
        );
        JavaPairRDD<String, Integer> counts = words.mapToPair((word) ->
                new Tuple2<>(word, 1))
            .reduceByKey((x, y) -> x + y);

        // The key,count form matches the lines SparkAggregator parses.
        JavaRDD<String> countsString = counts.map(
                x -> {
                    // Turn the Tuple2 back into a string
                    return x._1() + "," + x._2();
                }
        );
        countsString.saveAsTextFile(outputFile);

        // countsString is not cached, so collect recomputes the counts.
        List<String> output = countsString.collect();
        for (String str : output) {
            LOG.info(str);
        }
        sc.stop();
    }

}
