/*
 * Runs the second local step of a distributed standard deviation on Spark. main parses its options
 * with the setupArguments table. It reads the local input CSV and, as one dataset, every
 * comma-separated file in previousResults, which carries the first global step's output. Both go
 * to StandardDeviationExecutor.execLocal with iteration 2 and the minRecords value, and the result
 * is written as headered CSV to outputPath for SparkAggregator2.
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

public class SparkLocal2 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal2.class);
    /**
     * Parse errors become IllegalArgumentException before Spark starts; executor exceptions
     * propagate unchanged.
     */
    public static void main(String[] args) throws ColumnNotFoundException,
            InvalidGlobalParameterException {

        Map<String, Map<String, String>> standDeviationArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options standDeviationOptions = argumentsParser.createOptions(
                standDeviationArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(standDeviationOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        final SparkSession spark = SparkSession.builder()
                .appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal2.main()");

        String inputPath = cmd.getOptionValue("inputPath");
        String previousResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath,
                previousResults, outputPath);

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
        String colName = cmd.getOptionValue("column");
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));


        System.out.println("Arguments passed to" +
                " Local Cluster: " + Arrays.toString(args));

        // Several global output paths can be listed, separated by commas, and they are read
        // together into one dataset below.
        String[] previousResultspaths = previousResults.split(",");

        Dataset<Row> data = spark.read().option("header","true").csv(inputPath);

        // count() runs a separate Spark job on each call, so the input is scanned twice here.
        LOG.info("dataset count: {}", data.count());
        System.out.println("Data count: "+data.count());

        //Read  the previous global results
        Dataset<Row> prevData = spark.read().option("header", "true").
                csv(previousResultspaths);
        // show() is an action, so the previous results are actually loaded here, before execLocal
        // runs.
        prevData.show();

        LOG.info("dataset columns: {}", (Object) data.columns());
        LOG.info("dataset columns: {}", (Object) prevData.columns());


       // Only the first row is logged; execLocal receives the whole previous dataset.
       Row firstRow = prevData.first();
        LOG.info("first row in previous data is: {}",firstRow.toString());

        // Iteration 2 is paired with the global results from step one. All columns in both
        // datasets are strings, because neither read infers a schema.
        Dataset<Row> output = StandardDeviationExecutor.execLocal(data,colName
                ,2,prevData, minRecords);

        output.show();
        // No coalesce, so outputPath becomes a directory of part files, which Spark reads back
        // whole when given that directory path.
        output.write().option("header", "true").csv(outputPath);
    }

    /**
     * Same six options as the first local step; the keys must match the names read in main.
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
