/*
 * Spark driver that counts the words in the inputPath text and writes key,count lines under
 * outputPath, reading its options through ArgumentsParser and commons-cli. setupArguments defines
 * four options and main parses args against them. main then runs strip, split, count and format
 * steps that match the single-pass word count, producing lines in the form SparkAggregator reads
 * back and sums. After saving, every line is collected to the driver and logged.
 */
package dell.emc.wwh.library.wordCount.spark;

import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class SparkWordcountIterative {

    private static final Logger LOG = LoggerFactory.getLogger(SparkWordcountIterative.class);

    public static void main(String[] args) throws Exception {
        LOG.info("dell.emc.wwh.spark.example.SparkWordCountExample.main()");
        Map<String, Map<String, String>> wordCountArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options wordCountOptions = argumentsParser.createOptions(wordCountArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // A parse failure is rethrown as an IllegalArgumentException before any Spark work
            // begins.
            cmd = parser.parse(wordCountOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        String inputFile = cmd.getOptionValue("inputPath");
        String prevResults = cmd.getOptionValue("previousResults");
        // getOptionValue returns null for any option not given on the command line.
        String outputFile = cmd.getOptionValue("outputPath");

        // args
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputFile, prevResults, outputFile);

        SparkConf conf = new SparkConf().setAppName(cmd.getOptionValue("jobName"));
        JavaSparkContext sc = new JavaSparkContext(conf);
        JavaRDD<String> textFile = sc.textFile(inputFile);

        JavaRDD<String> words = textFile.flatMap(
                line -> {
                    // For "one, two. two" these steps give one, two and two; runs of spaces
                    // produce empty tokens, and those are counted too.
                    return Arrays.asList(line.replace(".", "").
                            replace(",", "").split(" ")).iterator();
                }
        );
        // Each word is paired with 1 and the ones are summed per word, so that example yields
        // (one, 1) and (two, 2).
        JavaPairRDD<String, Integer> counts = words.mapToPair((word) ->
                new Tuple2<>(word, 1))
                .reduceByKey((x, y) -> x + y);

        JavaRDD<String> countsString = counts.map(
                        x -> {
                            // Formats (two, 2) as "two,2", the comma form that SparkAggregator
                            // splits.
                            return x._1() + "," + x._2();
                        }
                );

        countsString.saveAsTextFile(outputFile);
        // countsString is not cached, so collecting reruns the whole count, and the driver must
        // hold every line.
        List<String> output = countsString.collect();
        for (String str : output) {
            LOG.info(str);
        }
        sc.stop();
    }



    /**
     * Builds option-name to {description, type} maps for inputPath, previousResults, outputPath
     * and jobName, which ArgumentsParser.createOptions consumes.
     */
    public static Map<String, Map<String, String>> setupArguments() {

        Map<String, Map<String, String>> wordCountArguments =  new HashMap<>();

        wordCountArguments.put("inputPath", new HashMap<String,String>() {{
            put("description", "the input file path");
            put("type", "String");
        }});

        wordCountArguments.put("previousResults", new HashMap<String,String>() {{
            put("description", "the previous results file path");
            put("type", "String");
        }});

        wordCountArguments.put("outputPath", new HashMap<String,String>() {{
            put("description", "the output file path");
            put("type", "String");
        }});

        wordCountArguments.put("jobName", new HashMap<String,String>() {{
            put("description", "the job name");
            put("type", "String");
        }});

        return wordCountArguments;

    }

}
