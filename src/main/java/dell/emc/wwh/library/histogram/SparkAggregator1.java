/*
 * Builds a global histogram from the CSV outputs of earlier local runs and writes it as one JSON
 * record, together with each cluster's own local histogram. Command-line options give the
 * comma-separated input paths, the output path and the job name. All inputs are read as one
 * headered CSV dataset and passed to HistogramExecutor.execGlobal. Each input path is then mapped
 * to its cluster's local histogram directory, which is read once per cluster and nested under
 * localOutputs.
 */
package dell.emc.wwh.library.histogram;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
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

/**
 * 
 * parallel aggregation in spark. 
 * accepts output of Local1 as input.
 * 
 *
 */

public class SparkAggregator1 {
	
	private final static Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

	public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException, InvalidDatasetException {

		Map<String, Map<String,String>> histogramArgs = setupArguments();
		ArgumentsParser argumentsParser = new ArgumentsParser();
		Options histogramOptions = argumentsParser.createOptions(histogramArgs);
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(histogramOptions, args);
		}catch(ParseException ex){
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		// The job name becomes the Spark application name, and getOrCreate reuses a session
		// already running in this JVM.
		SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

		String inputPath = cmd.getOptionValue("previousResults");
		String outputPath = cmd.getOptionValue("outputPath");
		LOG.debug("input:"+inputPath+"\toutput:"+outputPath);
		LOG.info("input:"+inputPath+"\toutput:"+outputPath);

		// Earlier results arrive joined by commas, and Spark reads every listed CSV path into one
		// dataset whose column names come from the header rows.
		String[] inputLocals = inputPath.split(",");
		Dataset<Row> data = spark.read().option("header","true").csv(inputLocals);

		System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
		LOG.info("dataset columns: {}", (Object) data.columns());

		Dataset<Row> output = null;

		output = HistogramExecutor.execGlobal(data);
		
		
		// Each result row becomes one JSON string and is collected onto the driver, so the whole
		// global histogram is held in driver memory.
		List<String> operationResult = output.toJSON().collectAsList();
		HashMap<String, List<String>> results = new HashMap<String, List<String>>();
		results.put("histogram", operationResult);
		
		// The set records clusters already read, so a cluster with several input paths contributes
		// its local histogram only once.
		HashSet<String> clustersSet = new HashSet<String>();
		HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<String, HashMap<String, List<String>>>();
		
		// read each cluster's local histogram once
		for(String file : inputLocals) {
			String clusterName = "";
			boolean newCluster = false;
			if(file.contains("/from_")) {
				int indexFrom = file.indexOf("/from_") + 1;
				clusterName = file.substring(indexFrom+4);
				clusterName = clusterName.split("/")[0];
				if(!clustersSet.contains(clusterName)) {
					// The path must contain "/intermediate/"; otherwise indexOf returns -1 and
					// substring throws StringIndexOutOfBoundsException.
					int indexOfFilePath = file.indexOf("/intermediate/");
					file = file.substring(0, indexOfFilePath) + "/intermediate/1/from"+clusterName+"/__self__/local/*/histogram";
					newCluster = true;
					clustersSet.add(clusterName);
				}
			}else {
				// A path without "/from_" belongs to the cluster running this job, keyed "self".
				if(!clustersSet.contains("self")) {
					int indexOfFilePath = file.indexOf("/intermediate/");
					file = file.substring(0, indexOfFilePath) + "/intermediate/1/local/*/histogram";
					clusterName="self";
					newCluster = true;
					clustersSet.add("self");
				}
			}
			if(newCluster) {
				HashMap<String,List<String>> localMap = new HashMap<String,List<String>>();
				// Sorting on the min column orders the cluster's rows by that value before they
				// are collected.
				Dataset<Row> localDataHistogram = spark.read().option("header","true").csv(file).sort("min");
				List<String> dataListHistogram = localDataHistogram.toJSON().collectAsList();
				
				localMap.put("histogram", dataListHistogram);
				
				localOutput.put(clusterName, localMap);
			}
		}
		
		// HashMap.toString yields "{histogram=[...]}" with the list items already JSON row
		// strings; swapping "=" for ":" gives text that Gson's lenient parser accepts with an
		// unquoted key.
		JsonElement jelement =  new JsonParser().parse(results.toString().replaceAll("=", ":"));
	    JsonObject  jobject = jelement.getAsJsonObject();
	    jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=", ":")));
	    
	    jobject.addProperty("OperationName", "histogram");
		
		LOG.info("Final ouput: \n" + jobject.toString());
		List<String> jsonData = Arrays.asList(jobject.toString());


	    // Wrapping the single JSON string in an RDD lets Spark infer a schema from it and write it
	    // as JSON; under Spark's default save mode, the write fails if outputPath already exists.
	    JavaSparkContext ctx = new JavaSparkContext(spark.sparkContext());
	    JavaRDD<String> dataRDD = ctx.parallelize(jsonData);

	    Dataset<Row> dataToWrite = spark.read().json(dataRDD);
	    
	    dataToWrite.write().json(outputPath);
	}
	
	/**
	 * Each entry maps an option name to its description and type, and ArgumentsParser turns the
	 * map into commons-cli Options.
	 */
	public static Map<String, Map<String,String>> setupArguments(){
		
		Map<String, Map<String,String>> histogramArguments = new HashMap<String, Map<String,String>>();
			
		histogramArguments.put("previousResults", new HashMap<String, String>(){{put("description", "the previous results file path"); put("type", "String");}});
		histogramArguments.put("outputPath", new HashMap<String, String>(){{put("description", "the output file path"); put("type", "String");}});
		histogramArguments.put("jobName", new HashMap<String, String>(){{put("description", "the job name"); put("type", "String");}});
		
		return histogramArguments;
	}
}
