/*
 * Reads one or more CSV files with Spark, keeps the rows that match an optional SQL condition, and
 * writes the result as CSV with a header row. Command-line options are declared as a
 * name-to-attributes map in setupArguments, turned into Commons CLI options by ArgumentsParser and
 * parsed before any Spark work starts. The parsed jobName names the Spark application, inputPath
 * may list several comma-separated sources that are read into one dataset, and filters, when
 * present, becomes the WHERE condition.
 */
package dell.emc.wwh.library.preprocessing;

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

public class Preprocessor {

    private final static Logger LOG = LoggerFactory.getLogger(Preprocessor.class);

    /**
     * Parse errors are rethrown as IllegalArgumentException, so a bad command line stops the job
     * before a Spark session is created.
     */
    public static void main(String[] args) {

        Map<String, Map<String, String>> preprocessorArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options preprocessorOptions = argumentsParser.createOptions(preprocessorArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(preprocessorOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.Preprocessor.main()");

        System.out.println("Preprocess arguments: " + Arrays.toString(args));


        String inputPath = cmd.getOptionValue("inputPath");
        String outputPath = cmd.getOptionValue("outputPath");

        LOG.debug("input:" + inputPath + "\toutput:" + outputPath);
        LOG.info("input:" + inputPath + "\toutput:" + outputPath);

        // A missing filters option becomes the empty string, so the isEmpty checks below select
        // every row.
        String filters = (cmd.getOptionValue("filters") == null ? "" : cmd.getOptionValue("filters"));
        System.out.println("Filters from arguments: " + filters);
        // Splitting on commas lets one run read several files or directories into a single
        // dataset; the first line of each file supplies the column names.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath.split(","));


        // The dataset is not cached, so each count() here runs a separate Spark job over the full
        // input.
        LOG.debug("initial data count: {}", data.count());
        LOG.info("initial data count: {}", data.count());

        System.out.println("Count input: " + data.count());


        // The view name "dataset" matches the table name in the query text built below; that query
        // is only printed, while the rows are selected through data.filter.
        data.createOrReplaceTempView("dataset");


        // Without filters the whole dataset is selected
        String condition = filters.replaceAll("\"", "");
        // Double quotes are stripped first, so a filters value of "age > 30" (with quotes) yields
        // the query SELECT * FROM dataset WHERE age > 30.
        String updQuery = condition.isEmpty() ? "SELECT * FROM dataset" : "SELECT * FROM dataset WHERE " + condition;
        System.out.println("QUERY --> " + updQuery);


        // Dataset.filter(String) parses the condition as a SQL expression; an empty condition
        // returns the input dataset unchanged.
        Dataset<Row> output = condition.isEmpty() ? data : data.filter(condition);

        System.out.println("Count output: " + output.count());

        LOG.debug("initial data count: {}", output.count());
        LOG.info("initial data count: {}", output.count());

        // Spark's default save mode makes this write fail if outputPath already exists.
        output.write().option("header", "true").csv(outputPath);
    }

    /**
     * Each key becomes an option name, and its inner map holds a description and a type; all five
     * options are typed String.
     */
    public static Map<String, Map<String, String>> setupArguments() {

        Map<String, Map<String, String>> preprocessorArguments = new HashMap<String, Map<String, String>>();

        preprocessorArguments.put("inputPath", new HashMap<String, String>() {{
            put("description", "the input file path");
            put("type", "String");
        }});

        preprocessorArguments.put("previousResults", new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String");
        }});

        preprocessorArguments.put("outputPath", new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String");
        }});

        preprocessorArguments.put("jobName", new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String");
        }});

        preprocessorArguments.put("filters", new HashMap<String, String>() {{
            put("description", "filters to be applied on data");
            put("type", "String");
        }});

        return preprocessorArguments;
    }
}
