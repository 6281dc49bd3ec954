/*
 * Merges the JSON outputs of local histogram runs from several clusters and computes a global
 * histogram for every operation they list. Each previous-result path is read as JSON, and its
 * first record is kept as that cluster's local output, keyed by a name taken from the path. The
 * arrays under each listed operation name are concatenated across clusters and passed to
 * HistogramExecutor.execGlobal. The global results, the operation names and each cluster's
 * unmerged local output are written as a single JSON file.
 */
package dell.emc.wwh.library.histogramEdgeX;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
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

/**
 * merges the local histogram outputs of every cluster and
 * computes the global histogram for each operation found.
 *
 */

public class SparkAggregator1 {
	
	private final static Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

	public static void main(String[] args) throws InvalidDatasetException, InvalidGlobalParameterException, ColumnNotFoundException {
		
		Map<String, Map<String,String>> edgexArgs = setupArguments();
		ArgumentsParser argumentsParser = new ArgumentsParser();
		Options edgexOptions = argumentsParser.createOptions(edgexArgs);
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(edgexOptions, args);
		}catch(ParseException ex){
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

		String inputPath = cmd.getOptionValue("previousResults");
		String outputPath = cmd.getOptionValue("outputPath");
		LOG.debug("input:"+inputPath+"\toutput:"+outputPath);
		LOG.info("input:"+inputPath+"\toutput:"+outputPath);
		
		LOG.info("dell.emc.wwh.spark.example.SparkAggregator1.main()");
		
		// dataMap holds, per operation name, the array merged so far from all clusters, and
		// operationsSet holds the distinct operation names.
		HashMap<String, JsonArray> dataMap = new HashMap<String, JsonArray>();
		HashSet<String> operationsSet = new HashSet<String>();
		
		JsonObject localOutputs = new JsonObject();
		// localMap keys each cluster name to its local output serialized as a JSON string.
		HashMap<String, String> localMap = new HashMap<String, String>();

		String[] inputFiles = inputPath.split(",");
		for(String file : inputFiles) {
			
			LOG.info("Reading file: " + file);
			
			// Each path is read as line-delimited JSON, and only the first row is used further on.
			Dataset<Row> localData = spark.read().option("header","true").json(file);  
			List<String> dataList = localData.toJSON().collectAsList();
			
			LOG.info("JSON data: " + dataList);
			
			// Empty outputs are skipped, such as the record-less text files a local run writes
			// when it finds no data.
			if(!dataList.isEmpty() && dataList.get(0).trim().length()>0) {
				
				LOG.info("Parsed data: " + new JsonParser().parse(dataList.get(0)));
				
				JsonElement jelement =  new JsonParser().parse(dataList.get(0));
			    JsonObject  jobject = jelement.getAsJsonObject();
			    
			    String catalog;
			    
				// For ".../from_east/...", the substring after "from" starts "_east/", the split
				// gives "_east", and replaceFirst drops the underscore to leave "east".
				if(file.contains("/from_")) {
					int index = file.indexOf("/from_") + 1;
					catalog = file.substring(index+4);
					catalog = catalog.split("/")[0];
					catalog = catalog.replaceFirst("_", "");
				}else {
					catalog = "__self__";
				}
			    
			    localOutputs.add(catalog, jobject);
			    // The string snapshot is taken before the merge below adds other clusters'
			    // elements to this object's arrays, so localMap keeps only this cluster's own
			    // data.
			    localMap.put(catalog, jobject.toString());
			    
			    // collect the data of each operation across all clusters
			    JsonArray operations = jobject.getAsJsonArray("operations");
			    if(operations != null) {
			    	for(JsonElement operation : operations) {
					    String operationString =  operation.getAsString();
					    operationsSet.add(operationString);
					    JsonArray operationData = jobject.getAsJsonArray(operationString);
					    
					    if(!dataMap.containsKey(operationString)) {
					    	dataMap.put(operationString, operationData);
					    }else {
					    	// Earlier clusters' elements are appended to this cluster's array,
					    	// which then replaces the map entry. With cluster A giving [a1] and
					    	// then B giving [b1], the entry becomes [b1, a1].
					    	operationData.addAll(dataMap.get(operationString));
					    	dataMap.put(operationString, operationData);
					    }
					}
					LOG.info("got operations and local data.");
			    }
			}
		}
		
		HashMap<String, List<String>> results = new HashMap<String, List<String>>();
		List<String> operations = new ArrayList<>();
		for(String operation : operationsSet) {
			
			JsonArray operationData = dataMap.get(operation);
		    // The whole merged array is one string, and Spark's JSON reader turns a top-level
		    // array into one row per element.
		    List<String> jsonData = Arrays.asList(operationData.toString());

		    JavaSparkContext ctx = new JavaSparkContext(spark.sparkContext());
		    JavaRDD<String> dataRDD = ctx.parallelize(jsonData);

		    Dataset<Row> data = spark.read().json(dataRDD);
		    
		    // Prints up to 20 rows of the merged input to standard output.
		    data.show();
			
			Dataset<Row> globalHistogram = HistogramExecutor.execGlobal(data); 
			
			List<String> operationResult = globalHistogram.toJSON().collectAsList();
			if (operationResult != null){
				operations.add(operation);
				results.put(operation, operationResult);
				LOG.info("executed " + operation);
				LOG.info("json output: \n" + operationResult);
			}else{
				LOG.info("got no result for " + operation);
			}
		}
		// The list holds the operations that got results, in HashSet iteration order.
		results.put("operations", operations);

		// As in the histogram aggregator, "=" becomes ":" so that Gson's lenient parser reads
		// HashMap.toString output as an object with unquoted keys.
		JsonElement jelement =  new JsonParser().parse(results.toString().replaceAll("=", ":"));
	    JsonObject  jobject = jelement.getAsJsonObject();
	    
	    
	    LOG.info("local map after parsing is {}", localMap.toString().replaceAll("=", ":"));
	    // The values in localMap are JSON object strings, so "{east={...}}" becomes "{east:{...}}"
	    // and parses to nested objects.
	    jobject.add("localOutputs", new JsonParser().parse(localMap.toString().replaceAll("=", ":")));
	    
		
		LOG.info("Final ouput: \n" + jobject.toString());
		List<String> jsonData = Arrays.asList(jobject.toString());


	    JavaSparkContext ctx = new JavaSparkContext(spark.sparkContext());
	    JavaRDD<String> dataRDD = ctx.parallelize(jsonData);

	    Dataset<Row> dataToWrite = spark.read().json(dataRDD);
	    
	    // coalesce(1) puts the single record into one partition, so the output directory holds one
	    // part file.
	    dataToWrite.coalesce(1).write().json(outputPath);
	}
	
	public static Map<String, Map<String,String>> setupArguments(){
		
		Map<String, Map<String,String>> edgexArguments = new HashMap<String, Map<String,String>>();
			
		edgexArguments.put("previousResults", new HashMap<String, String>(){{
			put("description", "the previous results file path"); put("type", "String");}});
		edgexArguments.put("outputPath", new HashMap<String, String>(){{
			put("description", "the output file path"); put("type", "String");}});
		edgexArguments.put("jobName", new HashMap<String, String>(){{
			put("description", "the job name"); put("type", "String");}});
		
		return edgexArguments;
	}
}
