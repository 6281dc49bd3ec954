/*
 * Runs the first local step of a distributed standard deviation on Spark. main parses its options
 * with the setupArguments table, reads the local input CSV with a header, and logs its size and
 * columns. It hands the named column to StandardDeviationExecutor.execLocal as iteration 1, with
 * no previous results and with the minRecords value. The result is written as headered CSV to
 * outputPath, where SparkAggregator1 can pick it up through its previousResults option.
 */
package dell.emc.wwh.library.standardDeviation;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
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

/**
 * This class is the first iteration of local job for
 * StandardDeviation. It computes the local result from the
 * input data, without any previous results, and writes it
 * out to a file to be aggregated by the corresponding
 * global job in same iteration.
 *
 */

public class SparkLocal1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);
    /**
     * Parse errors are rethrown as IllegalArgumentException; the executor's checked exceptions
     * leave main uncaught.
     */
    public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {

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

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");

        String inputPath = cmd.getOptionValue("inputPath");
        String previousResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousResults, outputPath);

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
        String colName = cmd.getOptionValue("column");
        // minRecords must be an integer, because parseInt throws NumberFormatException on a
        // missing or malformed value.
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));


        System.out.println("Arguments passed to" +
                    " Local Cluster: " + Arrays.toString(args));

        Dataset<Row> data = spark.read().option("header","true").csv(inputPath);

        // Each count() is a separate Spark action, so the input is scanned once per call.
        LOG.info("dataset count: {}", data.count());
        LOG.debug("dataset count: {}", data.count());
        System.out.println("Data count: "+data.count());

        LOG.info("dataset columns: {}", (Object) data.columns());


        // data.col resolves the name against the CSV header, so a wrong column name fails here
        // rather than inside the executor. getItem(2) only builds a Column expression, so the log
        // shows that expression and not a data value.
        LOG.info("dataset value from column created: {}", data.col(colName).getItem((2)));


        // Iteration 1 with null previous results gives the executor only the local rows;
        // minRecords is passed through unchanged.
        Dataset<Row> output = StandardDeviationExecutor.execLocal(
                data,colName,1,null, minRecords);
        LOG.info("output dataset from local job iteration 1 written to: {}", outputPath);

        // Written uncoalesced with a header, so the output is a directory of part files. Spark's
        // default save mode fails if outputPath already exists.
        output.write().option("header", "true").csv(outputPath);
    }

    /**
     * Option table for ArgumentsParser; its six keys are the names main reads back with
     * cmd.getOptionValue.
     */
    public static Map<String,Map<String,String>> setupArguments(){
        Map<String,Map<String,String>> standDeviationArguments = new HashMap<>();

        standDeviationArguments.put("inputPath",new HashMap<String,String>() {{
            put("description","the input file path");
            put("type","String"); }});

        standDeviationArguments.put("previousResults",new HashMap<String,String>() {{
            put("description","the previous results file path");
            put("type","String"); }});

        standDeviationArguments.put("outputPath",new HashMap<String,String>() {{
            put("description","the output file path");
            put("type","String"); }});

        standDeviationArguments.put("jobName",new HashMap<String,String>() {{
            put("description","the job name");
            put("type","String"); }});

        standDeviationArguments.put("column",new HashMap<String,String>() {{
            put("description","the data column to perform standard deviation on");
            put("type","String"); }});

        standDeviationArguments.put("minRecords",new HashMap<String,String>() {{
            put("description", "the minimum records allowed");
            put("type", "String"); }});

        return standDeviationArguments;
    }
}
