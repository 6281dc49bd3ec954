/*
 * Computes a local histogram of sensor readings for one device profile and reading type, using
 * data assembled from a catalog service. Both the deviceProfiles and the readingType options are
 * required. min, max and slices fall back to 50.0, 300.0 and 5 when absent. CatalogDataBuilder
 * turns the input path and profiles into a dataset, which is filtered to the first profile and the
 * first reading name and then passed to HistogramExecutor.execLocal on its readingVal column. The
 * result is written as one JSON record listing "histogram" under operations, the shape this
 * package's aggregator reads.
 */
package dell.emc.wwh.library.histogramEdgeX;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;
import dell.emc.wwh.library.utils.CatalogDataBuilder;
import dell.emc.wwh.util.exception.RuntimeCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * computes a local histogram of the first reading type of the first
 * device profile, using data built from the catalog.
 *
 */

public class SparkLocal1 {
	
	private final static Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);
	/**
	 * These are format templates with a %s placeholder, handed to CatalogDataBuilder together with
	 * the base URL.
	 */
	private static final String GET_CLASS_INSTANCES = "classes/%s/instances?select=name";
	private static final String GET_INSTANCE = "instances/%s";
	/**
	 * Assigned in main on every run from the catalog host and port environment variables.
	 */
	private static String BASE_URL;

	public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {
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
		
		LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
		String operation = "histogram";
		String inputPath = cmd.getOptionValue("inputPath");
		String previousResults = cmd.getOptionValue("previousResults");
		String outputPath = cmd.getOptionValue("outputPath");
		LOG.info("input: {}\tprevres: {}\toutput: {}",inputPath, previousResults, outputPath);

		LOG.info("new jar");
		
		String deviceProfiles = cmd.getOptionValue("deviceProfiles");
		String readingType = cmd.getOptionValue("readingType");
		
		
		// Without both options, RuntimeCodeException is thrown before any data is read.
		if(deviceProfiles != null && readingType != null) {
			Double min;
			if(cmd.getOptionValue("min") != null){
				min = Double.parseDouble(cmd.getOptionValue("min"));
			}else{
				min = 50.0;
			}
			
			Double max;
			if(cmd.getOptionValue("max") != null){
				max = Double.parseDouble(cmd.getOptionValue("max"));
			}else{
				max = 300.0;
			}
			
			int slices;
			if(cmd.getOptionValue("slices") != null){
				slices = Integer.parseInt(cmd.getOptionValue("slices"));
			}else{
				slices = 5;
			}

			// The catalog host and port come from the environment, with defaults used when the
			// variables are unset.
			String catalogHost = System.getenv("WWH_CATALOG_HOST") != null ? System.getenv("WWH_CATALOG_HOST") : "localhost";
			String catalogPort = System.getenv("WWH_CATALOG_PORT") != null ? System.getenv("WWH_CATALOG_PORT") : "7777";
			
			BASE_URL = "http://" + catalogHost + ":" + catalogPort + "/catalog/v1/"; 
			
			Dataset<Row> data = null;
			// "$" is a regex metacharacter and is escaped here, so "p1$#$p2" splits into ["p1",
			// "p2"].
			String[] deviceProfilesArray = deviceProfiles.split("\\$#\\$");
			
			CatalogDataBuilder dataBuilder = new CatalogDataBuilder(BASE_URL, GET_CLASS_INSTANCES, GET_INSTANCE);
			data = dataBuilder.buildData(inputPath, spark, deviceProfilesArray);

			// A null dataset leads to the empty-output branch below instead of a histogram.
			if(data != null) {

				String[] readingTypesArray = {};

				ArrayList<String> groupingVariables = new ArrayList<String>();
				
				groupingVariables.add("readingType");
				groupingVariables.add("deviceProfile");
				
				// "all", compared after trimming and ignoring case, leaves the array empty, which
				// routes to the error entry written below.
				if(!readingType.trim().toLowerCase().equals("all")) {
					readingTypesArray = readingType.split("\\$#\\$");
				}
				LOG.info("dataset columns: {}", (Object) data.columns());
				
				HashMap<String, List<String>> results = new HashMap<String, List<String>>();
				List<String> operations = new ArrayList<>();
				operations.add(operation);
				
				if(readingTypesArray.length > 0 && deviceProfilesArray.length > 0) {

		    		// For "Temperature:Float$#$Humidity:Float", the first entry is
		    		// "Temperature:Float" and the text before the colon, "Temperature", is the
		    		// reading name. Only the first reading and the first profile are used.
		    		String[] firstReading = readingTypesArray[0].split(":");
		    		// String.split drops trailing empty strings, so the length is 0 only for an
		    		// entry made solely of colons, such as ":".
		    		if(firstReading.length > 0) {
			    		String readingName = firstReading[0];
		    			
						String deviceProfile = deviceProfilesArray[0];
		    			
			    		// The built dataset must have readingName and deviceProfile columns for
			    		// this filter to resolve.
			    		Dataset<Row> filteredData = data.filter(functions.col("readingName").equalTo(readingName)
			    				.and(functions.col("deviceProfile").equalTo(deviceProfile)));
			    		
			    		// The histogram is always taken over the readingVal column of the filtered
			    		// rows.
			    		Dataset<Row> localHistogram = HistogramExecutor.execLocal(filteredData, "readingVal", min, max, slices);
						
			    		localHistogram.show();
			    		
			    		List<String> operationResult = localHistogram.toJSON().collectAsList();
						results.put(operation, operationResult);
		    		}else {
		    			// The error entry keeps the same shape, so the aggregator still finds
		    			// "histogram" listed under operations.
		    			results.put(operation,  Arrays.asList("{\"error\": \"No parameter specified.\"}"));
		    		}
				}else {
		    		results.put(operation,  Arrays.asList("{\"error\": \"No parameter specified.\"}"));
				}

				// The record becomes {"histogram":[...],"operations":["histogram"]}, after the
				// same "=" to ":" rewrite that lets Gson's lenient parser read HashMap.toString
				// output.
				results.put("operations", operations);
				JsonElement jelement =  new JsonParser().parse(results.toString().replaceAll("=", ":"));
				JsonObject  jobject = jelement.getAsJsonObject();
			    
				
				LOG.info("Final ouput: \n" + jobject.toString());
				List<String> jsonData = Arrays.asList(jobject.toString());

			    JavaSparkContext ctx = new JavaSparkContext(spark.sparkContext());
			    JavaRDD<String> dataRDD = ctx.parallelize(jsonData);

			    Dataset<Row> dataToWrite = spark.read().json(dataRDD);
			    
			    dataToWrite.write().json(outputPath);
	
			}else {
				// With no data, the output holds no records, and the aggregator's empty-list check
				// then skips this cluster.
				List<String> jsonData =  new ArrayList<String>();
			    JavaSparkContext ctx = new JavaSparkContext(spark.sparkContext());
			    JavaRDD<String> dataRDD = ctx.parallelize(jsonData);

			    // an empty dataset has no columns, which Spark cannot write as JSON: write its (no) lines as text
			    dataRDD.saveAsTextFile(outputPath);
				
			}
		}else {
			throw new RuntimeCodeException();
		}
	}
	
	/**
	 * Declares nine String options. min, max and slices may be absent, because main supplies
	 * defaults for them.
	 */
	public static Map<String, Map<String,String>> setupArguments(){
		
		Map<String, Map<String,String>> edgexArguments = new HashMap<String, Map<String,String>>();
			
		edgexArguments.put("inputPath", new HashMap<String, String>(){{
			put("description", "the input file path"); put("type", "String");}});
		edgexArguments.put("previousResults", new HashMap<String, String>(){{
			put("description", "the previous results file path"); put("type", "String");}});
		edgexArguments.put("outputPath", new HashMap<String, String>(){{
			put("description", "the output file path"); put("type", "String");}});
		edgexArguments.put("deviceProfiles", new HashMap<String, String>(){{
			put("description", "device profiles needed for the job"); put("type", "String");}});
		edgexArguments.put("readingType", new HashMap<String, String>(){{
			put("description", "the reading type of the used device"); put("type", "String");}});
		edgexArguments.put("slices", new HashMap<String, String>(){{
			put("description", "the number of slices"); put("type", "String");}});
		edgexArguments.put("min", new HashMap<String, String>(){{
			put("description", "the minimum value"); put("type", "String");}});
		edgexArguments.put("max", new HashMap<String, String>(){{
			put("description", "the maximum value"); put("type", "String");}});
		edgexArguments.put("jobName", new HashMap<String, String>(){{
			put("description", "the job name"); put("type", "String");}});
		
		return edgexArguments;
	}
	
	
}
