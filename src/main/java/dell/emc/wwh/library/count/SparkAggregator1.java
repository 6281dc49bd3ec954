/*
 * Runs the global step of a distributed count. Every comma-separated path in previousResults is
 * read into one headered CSV dataset and merged by CountExecutor.execGlobal. Each cluster's own
 * local count is also re-read once, so per-cluster results can be reported beside the total. The
 * results are collected to the driver as JSON strings and combined into one JSON object whose
 * OperationName is "count", which is written as a single JSON record to outputPath.
 */
package dell.emc.wwh.library.count;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.CountExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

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

        java.util.Map< String, java.util.Map<String, String> > countArgs = SparkAggregator1.setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options countOptions = argumentsParser.createOptions(countArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd =null;

        try {
            cmd = parser.parse( countOptions, args);
        } catch (ParseException e) {
            // A parse failure becomes an IllegalArgumentException and ends the job before a Spark
            // session exists.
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

        String[] inputLocals = inputFile.split(",");

        // No routing by path suffix happens here, so every listed path feeds the global count.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputLocals);
        
        
        System.out.println( "Arguments passed to Global Cluster: " + Arrays.toString( args ) );

        
        
        // The cast to Object selects the single-argument overload, so the whole column array fills
        // the one placeholder instead of being spread as varargs.
        LOG.info("dataset columns: {}", (Object) data.columns() );
        
        Dataset<Row> output = CountExecutor.execGlobal( data );
        output.show();

        // Rows come back to the driver as JSON strings, so the global count output has to fit in
        // driver memory.
        List<String> operationResult = output.toJSON().collectAsList();
        final HashMap<String, List<String>> results = new HashMap<String, List<String>>();
        results.put("count",operationResult);
        
        // clustersSet makes sure each cluster's local count is read only once, even when several
        // input paths belong to that cluster.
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
                    file = file.substring( 0, indexOfFilePath ) + "/intermediate/1/from" + clusterName + "/__self__/local/*/count";
                    newCluster = true;
                    clustersSet.add( clusterName );
                }                
            }
            else 
            {
                // A path without "/from_" holds this cluster's own results, which are kept under
                // "self".
                if ( ! clustersSet.contains( "self" ) )
                {
                    int indexOfFilePath = file.indexOf( "/intermediate/" );
                    file = file.substring( 0, indexOfFilePath ) + "/intermediate/1/local/*/count";
                    clusterName = "self";
                    newCluster = true;
                    clustersSet.add( "self" );
                }
                
            }
            
            if ( newCluster )
            {
                final HashMap<String, List<String>> localMap = new HashMap<String, List<String>>();
                
                                
                LOG.info("Reading file: " + file );
                // Every local count file the glob matches is read into one list, stored under
                // "count" for this cluster.
                Dataset<Row> localDataAverage = spark.read().option("header", "true").csv( file ); 
                List<String> dataListPerc = localDataAverage.toJSON().collectAsList();
                localMap.put( "count", dataListPerc );
                
                localOutput.put( clusterName, localMap );
            }
        }

        // HashMap.toString gives "{count=[...]}". Turning "=" into ":" leaves unquoted keys that
        // Gson's lenient JsonParser accepts, and the list items are already JSON from toJSON.
        JsonElement jelement = new JsonParser().parse( results.toString().replaceAll("=",":") );
        JsonObject  jobject = jelement.getAsJsonObject();
        jobject.add("localOutputs", new JsonParser().parse( localOutput.toString().replaceAll("=",":") ) );
        jobject.addProperty( "OperationName", "count" );

        LOG.info("Final ouput: \n" + jobject.toString());
        List<String> jsonData = Arrays.asList( jobject.toString() );
        
        //Read the result back as dataset
        JavaRDD<String> dataRDD = new JavaSparkContext( spark.sparkContext() ).parallelize(jsonData);
        // Reading the one JSON string back through Spark gives a single-row dataset with count,
        // localOutputs and OperationName columns, which the JSON writer stores in outputFile.
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        dataToWrite.write().json( outputFile );

    }

    /**
     * Declares the three options main reads, each mapped to its description and type for
     * ArgumentsParser.createOptions. The inner maps are anonymous HashMap subclasses filled in
     * instance initializers.
     */
    public static java.util.Map<String, java.util.Map<String, String>> setupArguments(){

        java.util.Map<String, java.util.Map<String, String>> countArguments = new java.util.HashMap<String, java.util.Map<String, String>>();

        countArguments.put("previousResults",   new java.util.HashMap<String,String>() { {
            put("description", "the previous results file path");
            put("type", "String");
        } });

        countArguments.put("outputPath",   new java.util.HashMap<String,String>() { {
            put("description", "the output file path");
            put("type", "String");
        } });

        countArguments.put("jobName",   new java.util.HashMap<String,String>() { {
            put("description", "the job name");
            put("type", "String");
        } });

        return countArguments;
    }
}
