/*
 * Runs the local step of a distributed count on one cluster. It reads the headered CSV at
 * inputPath, counts it with CountExecutor.execLocal and writes the result as headered CSV under
 * outputPath/count. previousResults is parsed and logged but not otherwise used.
 */
package dell.emc.wwh.library.count;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.CountExecutor;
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

public class SparkLocal1 {
    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    public static void main( String[] args ) throws ColumnNotFoundException {
        
        Map<String, Map<String, String>> countArgs = SparkLocal1.setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options countOptions = argumentsParser.createOptions(countArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd =null;

        try {
            cmd = parser.parse( countOptions, args);
        } catch (ParseException e) {
            // A malformed command line ends the job with IllegalArgumentException before Spark
            // starts.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        SparkSession spark = SparkSession
                .builder()
                .appName( cmd.getOptionValue("jobName"))
                .getOrCreate();

        LOG.info("dell.emc.wwh.spark.count.SparkLocal1.main()");
        
        final String inputFile = cmd.getOptionValue("inputPath");
        final String prevResults = cmd.getOptionValue("previousResults");
        final String outputFile = cmd.getOptionValue("outputPath");

        LOG.info("input: {}\tprevres: {}\toutput: {}",inputFile,prevResults,outputFile);
        
        System.out.println( "Arguments passed to Global Cluster: " + Arrays.toString( args ) );

        Dataset<Row> data = spark.read().option("header", "true").csv(inputFile);
        // An empty String array is passed as the second argument, and a ColumnNotFoundException
        // from the executor propagates out of main.
        Dataset<Row> output = CountExecutor.execLocal( data, new String[0] );
        output.write().option("header", "true").csv(outputFile + "/count");

    }

    /**
     * Declares the four options main reads, each described by name, description and type for
     * ArgumentsParser.createOptions.
     */
    public static Map<String, Map<String, String>> setupArguments(){

        Map<String, Map<String, String>> countArguments = new HashMap<String, Map<String, String>>();

        countArguments.put("inputPath",   new HashMap<String,String>() { {
            put("description", "the input file path");
            put("type", "String");
        } });

        countArguments.put("previousResults",   new HashMap<String,String>() { {
            put("description", "the previous results file path");
            put("type", "String");
        } });

        countArguments.put("outputPath",   new HashMap<String,String>() { {
            put("description", "the output file path");
            put("type", "String");
        } });

        countArguments.put("jobName",   new HashMap<String,String>() { {
            put("description", "the job name");
            put("type", "String");
        } });


        return countArguments;
    }

}
