/*
 * Computes a local histogram of one column of a headered CSV input and writes the result as
 * headered CSV. Options give the input path, the column, the value range, the number of slices and
 * the job name. HistogramExecutor.execLocal builds the histogram rows, and they are stored in a
 * histogram subdirectory of the output path.
 */
package dell.emc.wwh.library.histogram;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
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

/**
 * 
 * parallel local histogram in spark. 
 * accepts the column, min and max values and the number of slices.
 *
 */

public class SparkLocal1 {
	
	private final static Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

	public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {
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
		SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

		LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
		String inputPath = cmd.getOptionValue("inputPath");
		// previousResults is only logged here and plays no part in the computation.
		String previousResults = cmd.getOptionValue("previousResults");
		String outputPath = cmd.getOptionValue("outputPath");
		LOG.info("input: {}\tprevres: {}\toutput: {}",inputPath, previousResults, outputPath);
		String colToHist = cmd.getOptionValue("column");
		System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
		// A missing option comes back as null, so parseInt throws NumberFormatException and
		// parseDouble throws NullPointerException. Non-numeric text throws NumberFormatException.
		int slices = Integer.parseInt(cmd.getOptionValue("slices"));
		Double min = Double.parseDouble(cmd.getOptionValue("min"));
		Double max = Double.parseDouble(cmd.getOptionValue("max"));
		// No schema or inferSchema option is set, so Spark reads every CSV column as a string.
		Dataset<Row> data = spark.read().option("header", "true").csv(inputPath);
		Dataset<Row> output = HistogramExecutor.execLocal(data,colToHist,min,max,slices);
		output.write().option("header","true").csv(outputPath+ "/histogram");

	}
	
	/**
	 * All eight options are declared with type String, and main parses the numeric ones itself.
	 */
	public static Map<String, Map<String,String>> setupArguments(){
		
		Map<String, Map<String,String>> histogramArguments = new HashMap<String, Map<String,String>>();
		
		
		histogramArguments.put("inputPath", new HashMap<String, String>(){{put("description", "the input file path"); put("type", "String");}});
		histogramArguments.put("previousResults", new HashMap<String, String>(){{put("description", "the previous results file path"); put("type", "String");}});
		histogramArguments.put("outputPath", new HashMap<String, String>(){{put("description", "the output file path"); put("type", "String");}});
		histogramArguments.put("column", new HashMap<String, String>(){{put("description", "the column to perform the histogram job on"); put("type", "String");}});
		histogramArguments.put("slices", new HashMap<String, String>(){{put("description", "the number of slices"); put("type", "String");}});
		histogramArguments.put("min", new HashMap<String, String>(){{put("description", "the minimum value"); put("type", "String");}});
		histogramArguments.put("max", new HashMap<String, String>(){{put("description", "the maximum value"); put("type", "String");}});
		histogramArguments.put("jobName", new HashMap<String, String>(){{put("description", "the job name"); put("type", "String");}});
		
		
		return histogramArguments;
	}
}
