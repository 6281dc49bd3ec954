/*
 * Runs the global step of a distributed average. It takes the comma-separated result paths written
 * by local jobs and merges the average and histogram partials with AverageExecutor.execGlobal and
 * HistogramExecutor.execGlobal. It also re-reads each cluster's own local results once. The merged
 * and per-cluster rows are collected to the driver as JSON strings and combined into one JSON
 * object whose OperationName is "average". That object is written as a single JSON record to the
 * output path, and main can read only the options that setupArguments declares.
 */
package dell.emc.wwh.library.average;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.AverageExecutor;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAggregator1 {
    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);
    
    public static void main(String[] args) throws InvalidDatasetException {

        Map<String, Map<String, String>> averageArgs = SparkAggregator1.setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options averageOptions = argumentsParser.createOptions(averageArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd =null;

        try {
            // An unknown option or a malformed command line becomes an IllegalArgumentException,
            // so the job stops before any Spark session is created.
            cmd = parser.parse( averageOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }


        SparkSession spark = SparkSession
                .builder()
                .appName( cmd.getOptionValue("jobName"))
                .getOrCreate();

        
       
        final String inputFile = cmd.getOptionValue("previousResults");
        final String outputFile = cmd.getOptionValue("outputPath");

        LOG.debug("input:" + inputFile + "\toutput:" + outputFile);
        LOG.info("input:" + inputFile + "\toutput:" + outputFile);

        // previousResults is a comma-separated list, and each entry names one local result
        // directory or glob.
        String[] inputLocals = inputFile.split(",");

        System.out.println( "Arguments passed to Global Cluster: " + Arrays.toString( args ) );
        
        final ArrayList<String> histogramInputs = new ArrayList<String>();
        final ArrayList<String> averageInputs = new ArrayList<String>();
        
        // Paths are routed by substring: one containing "/histogram" goes to the histogram inputs,
        // else one containing "/average" goes to the average inputs. A path with neither feeds no
        // global step, but it still takes part in the per-cluster loop below.
        for ( int i = 0; i < inputLocals.length; i++ )
        {
            if ( inputLocals[i].contains( "/histogram" ) )
                histogramInputs.add( inputLocals[i] );
            else if ( inputLocals[i].contains( "/average" ) )
                averageInputs.add( inputLocals[i] );
        }        
        
        final String[] averageLocals = averageInputs.toArray(new String[averageInputs.size()]);
        final String[] histogramLocals = histogramInputs.toArray(new String[histogramInputs.size()]);

        // All average partials are read as one dataset, with header rows as column names, so rows
        // from every cluster sit in one DataFrame before execGlobal combines them.
        Dataset<Row> averageData = spark.read().option("header", "true").csv(averageLocals);

        averageData.show();
        Dataset<Row> histogramData = spark.read().option("header", "true").csv(histogramLocals);

        Dataset<Row> averageOutput = AverageExecutor.execGlobal( averageData );
        // collectAsList pulls every result row to the driver as a JSON string, so the whole global
        // result must fit in driver memory.
        List<String> averageOperationResult = averageOutput.toJSON().collectAsList();
        final HashMap<String, List<String>> results = new HashMap<String, List<String>>();
        results.put("average",averageOperationResult);
        
        Dataset<Row> histogramOutput = HistogramExecutor.execGlobal( histogramData );
        List<String> histogramOperationResult = histogramOutput.toJSON().collectAsList();
        results.put("histogram",histogramOperationResult);

        
        // clustersSet records the clusters already read, so each cluster's local results load once
        // even when several input paths, such as its average and its histogram path, name it.
        HashSet<String> clustersSet = new HashSet<String>();
        HashMap<String, HashMap<String, List<String> > > localOutput = new HashMap<String, HashMap<String, List<String>>>();
        
        
        for ( String file : inputLocals )
        {
            String clusterName = "";
            boolean newCluster = false;
            
            if ( file.contains( "/from_" ) )
            {
                int indexFrom = file.indexOf( "/from_" ) + 1;
                clusterName = file.substring( indexFrom + 4 );
                clusterName = clusterName.split("/")[0];

                if ( ! clustersSet.contains( clusterName ) )
                { 
                    int indexOfFilePath = file.indexOf( "/intermediate/" );
                    file = file.substring( 0, indexOfFilePath ) + "/intermediate/1/from" + clusterName + "/__self__/local/*/average";
                    newCluster = true;
                    clustersSet.add( clusterName );
                }                
            }
            else 
            {
                // Any path without "/from_" is treated as this cluster's own output and stored
                // under the key "self".
                if ( ! clustersSet.contains( "self" ) )
                {
                    int indexOfFilePath = file.indexOf( "/intermediate/" );
                    file = file.substring( 0, indexOfFilePath ) + "/intermediate/1/local/*/average";
                    clusterName = "self";
                    newCluster = true;
                    clustersSet.add( "self" );
                }
                
            }
            
            if ( newCluster )
            {
                final HashMap<String, List<String>> localMap = new HashMap<String, List<String>>();
                
                                
                LOG.info("Reading file: " + file );
                Dataset<Row> localDataAverage = spark.read().option("header", "true").csv( file ); 
                List<String> dataListPerc = localDataAverage.toJSON().collectAsList();
                localMap.put( "average", dataListPerc );
                
                // The trailing "/average" is swapped for "/histogram", so both datasets for a
                // cluster come from the same local directory.
                file = file.replaceFirst( "/average$", "/histogram" );

                LOG.info("Reading file: " + file );
                // Histogram bins are sorted by their "min" column, so each per-cluster list is in
                // bin order.
                Dataset<Row> localDataHistogram = spark.read().option("header", "true").csv( file ).sort( "min" ); 
                List<String> dataListHistogram = localDataHistogram.toJSON().collectAsList();
                localMap.put( "histogram", dataListHistogram );
                
                localOutput.put( clusterName, localMap );
            }
        }

        // HashMap.toString renders "{average=[...], histogram=[...]}". Replacing "=" with ":"
        // gives JSON-like text with unquoted keys, which Gson's lenient JsonParser accepts. The
        // list items are already JSON objects from toJSON.
        JsonElement jelement = new JsonParser().parse( results.toString().replaceAll("=",":") );
        JsonObject  jobject = jelement.getAsJsonObject();
        // localOutputs maps each cluster name to its own average and histogram lists, built the
        // same way.
        jobject.add("localOutputs", new JsonParser().parse( localOutput.toString().replaceAll("=",":") ) );
        jobject.addProperty( "OperationName", "average" );

        LOG.info("Final ouput: \n" + jobject.toString());
        List<String> jsonData = Arrays.asList( jobject.toString() );
        
        //Read the result back as dataset
        JavaRDD<String> dataRDD = new JavaSparkContext( spark.sparkContext() ).parallelize(jsonData);
        // Reading the one JSON string back through Spark gives a single-row dataset whose columns
        // are the top-level keys, and the JSON writer stores it under outputFile.
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        dataToWrite.write().json( outputFile );
    }

    /**
     * Declares the three options main reads. Each entry maps an option name to its description and
     * type for ArgumentsParser.createOptions, and the inner maps are anonymous HashMap subclasses
     * filled in instance initializers.
     */
    public static Map<String, Map<String, String>> setupArguments(){

        Map<String, Map<String, String>> averageArguments = new HashMap<String, Map<String, String>>();

        averageArguments.put("previousResults",   new HashMap<String,String>() { {
            put("description", "the previous results file path");
            put("type", "String");
        } });

        averageArguments.put("outputPath",   new HashMap<String,String>() { {
            put("description", "the output file path");
            put("type", "String");
        } });

        averageArguments.put("jobName",   new HashMap<String,String>() { {
            put("description", "the job name");
            put("type", "String");
        } });

        return averageArguments;
    }
}
