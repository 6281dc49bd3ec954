/*
 * Computes one site's contingency table as a Spark job. main parses the options built by
 * setupArguments, reads the CSV at inputPath with its header row and passes the columns named by
 * the status and tment options to ContingencyTableExecutor.execLocal. The result is written as CSV
 * with a header to outputPath.
 */
package dell.emc.wwh.library.ContingencyTable;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.ContingencyTableExecutor;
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
 * Local job that computes the contingency table of the input data.
 *
 */
public class SparkLocal1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    public static void main(String[] args) throws ColumnNotFoundException {

        // get arguments
        Map<String, Map<String, String>> contingencyTable = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options contingencyTableOptions = argumentsParser.createOptions(contingencyTable);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // A parse failure surfaces as IllegalArgumentException carrying the parser's message.
            cmd = parser.parse(contingencyTableOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Create a Spark Session
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
        // Locate the input data
        String inputFile = cmd.getOptionValue("inputPath");
        String prevResults = cmd.getOptionValue("previousResults");

        String outputFile = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputFile, prevResults, outputFile);

        String status = cmd.getOptionValue("status");

        String tment = cmd.getOptionValue("tment");

        // With header set to true the first line supplies the column names, so status and tment
        // must match header entries; with no schema or inference set, every column is read as a
        // string.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputFile);

        LOG.info("dataset columns: {}", Arrays.toString(data.columns()));

        Dataset<Row> output = ContingencyTableExecutor.execLocal(data, status, tment);

        LOG.info("output dataset from local job iteration 1 written to: {}", outputFile);

        // Writing the header lets a reader using header=true, such as the aggregator job, recover
        // the column names; under the default save mode the write fails if outputFile already
        // exists.
        output.write().option("header", "true").csv(outputFile);
    }

    /**
     * Returns the command line options that are supported by the example
     *
     */
    public static Map<String, Map<String, String>> setupArguments() {
        // Each entry maps an option name to its description and type for
        // ArgumentsParser.createOptions; status and tment carry column names rather than paths.
        Map<String, Map<String, String>> maxArguments = new HashMap<>();
        maxArguments.put("inputPath", new HashMap<String, String>() {{put("description", "the input file path");put("type", "String");}});
        maxArguments.put("previousResults", new HashMap<String, String>() {{put("description", "the previous results file path");put("type", "String");}});
        maxArguments.put("outputPath", new HashMap<String, String>() {{put("description", "the output file path");put("type", "String");}});
        maxArguments.put("status", new HashMap<String, String>() {{put("description", "the status column of the medical records data");put("type", "String");}});
        maxArguments.put("tment", new HashMap<String, String>() {{put("description", "the treatment column of the medical records data");put("type", "String");}});
        maxArguments.put("jobName", new HashMap<String, String>() {{put("description", "the job name");put("type", "String");}});
        return maxArguments;
    }
}
