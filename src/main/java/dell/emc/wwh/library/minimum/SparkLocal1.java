/*
 * Runs the local stage of the minimum job on one dataset. It parses six command-line options,
 * reads the input CSV with its header row and passes it with the chosen column and minRecords to
 * MinimumExecutor.execLocal. The resulting rows are written as CSV with a header under
 * outputPath/minimum; previousResults is only read and logged.
 */
package dell.emc.wwh.library.minimum;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.MinimumExecutor;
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
 * Local stage of the minimum job: computes the minimum of a column and writes it as CSV.
 */

public class SparkLocal1 {
    private final static Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    /**
     * Runs the local minimum stage.
     * @param args the command line arguments
     */
    public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {
        Map<String, Map<String,String>> minArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser(); //ArgumentsParser is used to parse the command line arguments.
        Options minimumOptions = argumentsParser.createOptions(minArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse( minimumOptions, args);
        } catch (ParseException e) {
            // A bad command line surfaces as an IllegalArgumentException before any Spark work
            // begins.
            throw new IllegalArgumentException(e.getMessage(), e);
        }



        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        String inputPath;
        String previousResults;
        String outputPath;
        inputPath = cmd.getOptionValue("inputPath");
        previousResults = cmd.getOptionValue("previousResults");
        outputPath = cmd.getOptionValue("outputPath");
        // previousResults is logged here but not used further in this stage.
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath , previousResults ,  outputPath   );

        /* parse the arguments required for our use case */
        String colToMin = (cmd.getOptionValue("column"));
        // minRecords is registered with type "String" below but parsed here as an int, so a
        // missing or non-numeric value throws NumberFormatException.
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        /* read the dataset file */
        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        // The header option makes the first CSV line supply column names, so the column option
        // must match one of them.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath);

        // An empty array is passed as the third argument; the column name and minRecords limit go
        // to execLocal unchanged.
        Dataset<Row> output = MinimumExecutor.execLocal(data, colToMin, new String[0], minRecords);
        // The trailing /minimum segment matches the last segment of the glob paths the aggregator
        // stage rebuilds to re-read local results.
        output.write().option("header", "true").csv(outputPath+"/minimum");

    }

    /**
     * This method is used to populate the map for the command line arguments.
     * @return Map (key - argument Name, value - argument Details)
     */
    public static Map<String, Map<String,String>> setupArguments(){
        // Six options are defined, each keyed by name with a description and type, and each inner
        // map is an anonymous HashMap subclass made by double-brace initialization.
        Map<String, Map<String,String>> minimumArguments = new HashMap<>();
        minimumArguments.put("inputPath", new HashMap<String, String>() {{ put("description", "the input file path");put("type", "String");}});
        minimumArguments.put("previousResults", new HashMap<String, String>() {{ put("description", "the previous results file path");put("type", "String");}});
        minimumArguments.put("outputPath", new HashMap<String, String>() {{ put("description", "the output file path");put("type", "String");}});
        minimumArguments.put("column", new HashMap<String, String>() {{ put("description", "column name to perform minimum job on");put("type", "String");}});
        minimumArguments.put("jobName", new HashMap<String, String>() {{ put("description", "the job name");put("type", "String");}});
        minimumArguments.put("minRecords", new HashMap<String, String>() {{ put("description", "minimum number of records");put("type", "String");}});
        return minimumArguments;
    }
}
