/*
 * Runs the local step of a distributed average on one cluster's data. It reads a headered CSV and
 * writes the local average of one column under outputPath/average. It then writes a histogram of
 * the same column under outputPath/histogram. The options come from setupArguments and are parsed
 * before the Spark session starts, while previousResults is read and logged but not otherwise used
 * here.
 */
package dell.emc.wwh.library.average;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.AverageExecutor;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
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

        Map<String, Map<String, String>> averageArgs = SparkLocal1.setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options averageOptions = argumentsParser.createOptions(averageArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd =null;

        try {
            cmd = parser.parse( averageOptions, args);
        } catch (ParseException e) {
            // A bad command line surfaces as IllegalArgumentException before any Spark work is
            // done.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        SparkSession spark = SparkSession
                .builder()
                .appName( cmd.getOptionValue("jobName"))
                .getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
        
        final String inputFile = cmd.getOptionValue("inputPath");
        final String prevResults = cmd.getOptionValue("previousResults");
        final String outputFile = cmd.getOptionValue("outputPath");

        LOG.info("input: {}\tprevres: {}\toutput: {}",inputFile,prevResults,outputFile);
        final String colToAverage = cmd.getOptionValue("column");
        // minRecords and slices are required in practice: a missing option yields null, and
        // Integer.parseInt throws NumberFormatException on it.
        final int minRecords = Integer.parseInt( cmd.getOptionValue("minRecords") );
        System.out.println( "Arguments passed to Global Cluster: " + Arrays.toString( args ) );

        Dataset<Row> data = spark.read().option("header", "true").csv(inputFile);
        // An empty String array is passed as the third argument and minRecords is forwarded as
        // given. A ColumnNotFoundException from either executor propagates out of main.
        Dataset<Row> output = AverageExecutor.execLocal( data, colToAverage, new String[0], minRecords );

        // The "/average" and "/histogram" subdirectory names are the substrings the average
        // aggregator uses to route its input paths, so the two jobs must keep them in step.
        output.write().option("header", "true").csv( outputFile + "/average");
        
        
        final int slices = Integer.parseInt( cmd.getOptionValue("slices") );
        // min and max are optional; a missing value is passed on as null
        final String minValue = cmd.getOptionValue("min");
        final String maxValue = cmd.getOptionValue("max");
        // Each bound is parsed on its own, so one can be given without the other, and a
        // non-numeric value throws NumberFormatException.
        final Double min = minValue == null ? null : Double.parseDouble( minValue );
        final Double max = maxValue == null ? null : Double.parseDouble( maxValue );
        
        Dataset<Row> histogramOutput;
        // When both bounds are absent, nulls are passed explicitly. Otherwise the given bounds are
        // passed, and a missing one is still null.
        if ( (min == null) && (max == null) )
            histogramOutput = HistogramExecutor.execLocal( data, colToAverage, null, null, slices  );
        else
            histogramOutput = HistogramExecutor.execLocal( data, colToAverage, min, max, slices  );
        
        histogramOutput.write().option("header", "true").csv(outputFile + "/histogram");         

    }

    /**
     * Lists every option main reads, including the optional min and max. Each entry's description
     * and type feed ArgumentsParser.createOptions, and all values arrive as strings that main
     * parses itself.
     */
    public static Map<String, Map<String, String>> setupArguments(){

        Map<String, Map<String, String>> averageArguments = new HashMap<String, Map<String, String>>();

        averageArguments.put("inputPath",   new HashMap<String,String>() { {
            put("description", "the input file path");
            put("type", "String");
        } });

        averageArguments.put("previousResults",   new HashMap<String,String>() { {
            put("description", "the previous results file path");
            put("type", "String");
        } });

        averageArguments.put("outputPath",   new HashMap<String,String>() { {
            put("description", "the output file path");
            put("type", "String");
        } });

        averageArguments.put("column",   new HashMap<String,String>() { {
            put("description", "the data column to perform average on");
            put("type", "String");
        } });

        averageArguments.put("minRecords",   new HashMap<String,String>() { {
            put("description", "the minimum records allowed");
            put("type", "String");
        } });

        averageArguments.put("slices",   new HashMap<String,String>() { {
            put("description", "the number of slices");
            put("type", "String");
        } });
        
        averageArguments.put("min",   new HashMap<String,String>() { {
            put("description", "the minimum value");
            put("type", "String");
        } });
        
        averageArguments.put("max",   new HashMap<String,String>() { {
            put("description", "the maximum value");
            put("type", "String");
        } });
        averageArguments.put("jobName",   new HashMap<String,String>() { {
            put("description", "the job name");
            put("type", "String");
        } });

        return averageArguments;
    }

}
