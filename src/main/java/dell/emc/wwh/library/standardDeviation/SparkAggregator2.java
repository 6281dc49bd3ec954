/*
 * Runs the second global aggregation step of a distributed standard deviation on Spark.
 * Command-line parsing with the setupArguments table, the comma-separated CSV read and the write
 * to outputPath follow the same path as SparkAggregator1. Apart from logging the column names, the
 * only difference is that StandardDeviationExecutor.execGlobal receives iteration 2, so its inputs
 * are the outputs of the second local step.
 */
package dell.emc.wwh.library.standardDeviation;

import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.StandardDeviationExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAggregator2 {



    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator2.class);
    /**
     * Parse failures surface as IllegalArgumentException; InvalidDatasetException and
     * InvalidGlobalParameterException from execGlobal leave main uncaught.
     */
    public static void main(String[] args) throws InvalidDatasetException, InvalidGlobalParameterException {

        Map<String, Map<String, String>> standDeviationArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options standDeviationOptions = argumentsParser.createOptions(standDeviationArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(standDeviationOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        final SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();
        LOG.info("dell.emc.wwh.spark.example.SparkAggregator2.main()");

        String inputPath = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.debug("input:" + inputPath +"\toutput:" + outputPath);
        LOG.info("input:" + inputPath +"\toutput:" + outputPath);

        System.out.println("Arguments passed to" +
                " Global Cluster: " + Arrays.toString(args));

        // Each comma-separated path is one local output. Read together they form a single dataset
        // whose header names become its columns, all typed as strings.
        Dataset<Row> data = spark.read().option("header","true").
                csv(inputPath.split(","));

        data.show();

        // The logged names are exactly the header columns execGlobal receives for iteration 2.
        LOG.info("dataset columns: {}", (Object) data.columns());
        Dataset<Row> output = StandardDeviationExecutor.execGlobal(data,2);

        output.show();
        // The result is written without coalescing, so outputPath may contain several part files;
        // under the default save mode an existing outputPath makes the write fail.
        output.write().option("header", "true").csv(outputPath);
    }

    /**
     * Same three options as SparkAggregator1: previousResults, outputPath and jobName.
     */
    public static Map<String,Map<String,String>> setupArguments(){
        Map<String,Map<String,String>> standDeviationArguments = new HashMap<>();

        standDeviationArguments.put("previousResults",new HashMap<String,String>() {{
            put("description","the previous results file path");
            put("type","String"); }});

        standDeviationArguments.put("outputPath",new HashMap<String,String>() {{
            put("description","the output file path");
            put("type","String"); }});

        standDeviationArguments.put("jobName",new HashMap<String,String>() {{
            put("description","the job name");
            put("type","String"); }});

        return standDeviationArguments;
    }
}
