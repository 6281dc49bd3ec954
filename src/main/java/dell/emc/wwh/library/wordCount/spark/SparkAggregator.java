/*
 * Spark driver that reads comma-separated key,count lines from the previousResults path, sums the
 * counts per key and writes the totals as text under outputPath. setupArguments defines the
 * options, ArgumentsParser turns them into commons-cli Options, and BasicParser reads them from
 * args. After saving, the totals are collected to the driver for debug logging, and sometimes an
 * empty DONE_ directory is written under the output.
 */
package dell.emc.wwh.library.wordCount.spark;

import dell.emc.wwh.library.utils.ArgumentsParser;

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

/**
 * Class to represent the aggregation step in the iterative pipeline.
 * It reads the previous results as csv "key,count" lines and sums the counts per key
 * into the output.
 */
public class SparkAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator.class);

    public static void main(String[] args) {
        LOG.debug("dell.emc.wwh.spark.example.SparkAggregator.main()");
        Map<String, Map<String, String>> wordCountArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options wordCountOptions = argumentsParser.createOptions(wordCountArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // A malformed command line surfaces as an IllegalArgumentException carrying the
            // parser's message, so the job stops before any Spark context exists.
            cmd = parser.parse(wordCountOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        String inputFile = cmd.getOptionValue("previousResults");
        String outputFile = cmd.getOptionValue("outputPath");
        LOG.debug("input:" + inputFile + "\toutput:" + outputFile);

        SparkConf conf = new SparkConf().setAppName(cmd.getOptionValue("jobName"));
        JavaSparkContext sc = new JavaSparkContext(conf);
        JavaRDD<String> textFile = sc.textFile(inputFile);

        // now do the aggregation part. read in the key/values and sum them up
        JavaPairRDD<String, Integer> pairs = textFile.mapToPair(
                line -> {
                    LOG.debug(line);
                    String[] split = line.split(",");
                    // Only the first two comma fields are used: "cat,3" and "cat,3,x" both give
                    // (cat, 3); a line with no comma, or with a non-numeric count, throws and
                    // fails the task.
                    return new Tuple2<>(split[0], Integer.parseInt(split[1]));
                }
        );
        // now aggregate
        JavaPairRDD<String, Integer> res = pairs.reduceByKey((acc, n) -> acc + n);

        // Each pair is written in Tuple2's text form, for example (cat,5).
        res.saveAsTextFile(outputFile);

        // collect responses for logging
        List<Tuple2<String, Integer>> output = res.collect();
        for (Tuple2<String, Integer> tuple : output) {
            LOG.debug(tuple._1() + ": " + tuple._2());
        }
        // write an empty DONE_ marker on roughly half of the runs
        if (Math.random() > .5) {
            sc.emptyRDD().saveAsTextFile(outputFile+"/DONE_");
        }
        sc.stop();
    }

    /**
     * Maps each option name to its description and type; the double-brace initializers create
     * anonymous HashMap subclasses.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> wordCountArguments =  new HashMap<>();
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
