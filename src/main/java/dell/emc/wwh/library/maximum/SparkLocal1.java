package dell.emc.wwh.library.maximum;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.MaximumExecutor;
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
 * Local stage of the maximum job: computes the maximum of a column and writes it as CSV.
 */

public class SparkLocal1 {
    private final static Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    /**
     * Runs the local maximum stage.
     * @param args the command line arguments
     */
    public static void main(String[] args) throws ColumnNotFoundException {
        // Each option name set up in setupArguments is read below through getOptionValue, so the
        // two places must change together.
        Map<String, Map<String,String>> maxArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser(); //ArgumentsParser is used to parse the command line arguments.
        Options maxOptions = argumentsParser.createOptions(maxArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse( maxOptions, args);
        } catch (ParseException e) {
            // The checked parse error is rethrown unchecked with the original as cause, so cmd is
            // never null after this block.
            throw new IllegalArgumentException(e.getMessage(), e);
        }



        // getOrCreate reuses an existing session, and in that case the job name is not applied.
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");

        String inputFile;
        String prevResults;
        String outputFile;
        /* parse input, output and prevResults from the args */
        inputFile = cmd.getOptionValue("inputPath");
        prevResults = cmd.getOptionValue("previousResults");
        outputFile = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputFile , prevResults ,  outputFile   );

        /* parse the arguments required for our use case */
        String colToMax = (cmd.getOptionValue("column"));
        // Throws NumberFormatException when minRecords is missing or is not an integer.
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        /* read the dataset file */
        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        // With header set, the first line supplies the column names that the column option refers
        // to.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputFile);

        // do transformation on the data
        Dataset<Row> output = MaximumExecutor.execLocal(data, colToMax, new String[0], minRecords);
        output.write().option("header", "true").csv(outputFile+"/maximum");
    }

    /**
     * This method is used to populate the map for the command line arguments.
     * @return Map (key - argument Name, value - argument Details)
     */
    public static Map<String, Map<String,String>> setupArguments(){
        // Keys are the option names read in main, and each inner map gives the description and
        // type handed to ArgumentsParser.
        Map<String, Map<String,String>> maxArguments = new HashMap<>();
        maxArguments.put("inputPath", new HashMap<String, String>() {{ put("description", "the input file path");put("type", "String");}});
        maxArguments.put("previousResults", new HashMap<String, String>() {{ put("description", "the previous results file path");put("type", "String");}});
        maxArguments.put("outputPath", new HashMap<String, String>() {{ put("description", "the output file path");put("type", "String");}});
        maxArguments.put("column", new HashMap<String, String>() {{ put("description", "the data column to perform sum on");put("type", "String");}});
        maxArguments.put("minRecords", new HashMap<String, String>() {{ put("description", "the minimum records allowed");put("type", "Integer");}});
        maxArguments.put("jobName", new HashMap<String, String>() {{ put("description", "the job name");put("type", "String");}});

        return maxArguments;
    }
}
