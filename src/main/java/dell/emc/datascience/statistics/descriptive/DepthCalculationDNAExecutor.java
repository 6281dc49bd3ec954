/*
 * Summarizes how reads align to one bacterial reference for one patient. execLocal reads a SAM
 * stream and a per-position depth stream line by line, and returns a single-row Dataset with mean
 * depth, coverage, total aligned bases, aligned read count and SAM line count. calcDepth supplies
 * the aligned length of each read from the sixth SAM field, the CIGAR string. execGlobal takes a
 * Dataset of such rows and appends the mean depth over all of them as a constant column.
 */
package dell.emc.datascience.statistics.descriptive;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * This class is used specifically for creating Executor methods for DepthCalculationDNA module
 */
public class DepthCalculationDNAExecutor {
	
	/*
	 * Sums the counts preceding each 'M' in the given string; the counts of
	 * the other operations (N, I, D, S, ...) are skipped.
	 */
	public static int calcDepth (String input){
		// Example: "5S10M2I3M" gives 10 + 3 = 13, since the 5 and the 2 are reset at S and I; "*"
		// gives 0. An 'M' with no digits before it makes parseInt throw NumberFormatException.
		int depth =0;
		String currentCount="";
		
		for (int i=0; i<input.length(); i++){
			if (input.charAt(i)=='M'){
				depth += Integer.parseInt(currentCount);
				currentCount="";
			}
			else if (Character.isDigit(input.charAt(i)))
				currentCount += input.charAt(i);
			else
				currentCount="";
		}	
		
		return depth;
	}
	
    /**
	 * 
     * @param samFile    tab separated SAM input
     * @param depthFile  tab separated depth input
     * @param patientId  String
     * @param lengthBacteria int : length of the reference bacteria
     * @param bacteriaId String
     * @return DataFrame
     * @throws IOException 
     */
    public static Dataset<Row> execLocal(FSDataInputStream samFile, FSDataInputStream depthFile, String patientId, int lengthBacteria, String bacteriaId)
            throws IOException {
    	try {
    		BufferedReader sam = new BufferedReader(new InputStreamReader(samFile));
        	BufferedReader depth = new BufferedReader(new InputStreamReader(depthFile));
        	String samLine = sam.readLine();
        	// Starts at 1 and rises once per line, so it ends one above the number of SAM lines;
        	// the result row takes rowreader_sam-1.
        	int rowreader_sam = 1;
        	String[] samFields;
        
        	int allDepth = 0;
        	int countreads = 0;
           
        	// Each line must have at least six tab-separated fields, or indexing the sixth throws.
        	while (samLine != null) {
        		samFields = samLine.split("\t");
                    	
        		if (calcDepth(samFields[5])>0)
        			countreads++;
        		allDepth += calcDepth(samFields[5]);
            
        		samLine = sam.readLine();
        		rowreader_sam++;
        	}
            
        	String depthLine = depth.readLine();
        
        	// Starts at 0, so after the loop it equals the number of depth lines.
        	int rowreader_depth=0;
        	String[] depthFields;
            
        	int coveredPositions =0;
            
        	while (depthLine != null) {
        		depthFields = depthLine.split("\t");
                 
        		// The third field is read as the depth at that position; a position counts as
        		// covered when it is above zero.
        		if (Integer.parseInt(depthFields[2])>0)
        			coveredPositions++;
            
        		depthLine = depth.readLine();
        		rowreader_depth++;
        	}
            
        	// Example: 3000 aligned bases on a 1000-base reference give depth 3.0, and 400 covered
        	// of 500 depth lines give coverage 0.8. An empty depth stream makes coverage 0/0,
        	// which is NaN in double arithmetic.
        	double depthnumber = (double)allDepth/lengthBacteria;
        	double coverage = (double)coveredPositions/rowreader_depth;
        	
        	// INITIALIZE SPARK SESSION
			SparkSession session = SparkSession.builder()
					.master("local[4]")
					.appName("Test").getOrCreate();

			// CREATE SCHEMA
			StructField[] resultFields = {
					new StructField("depth", DataTypes.DoubleType, false, new MetadataBuilder().build()),
					new StructField("coverage", DataTypes.DoubleType, false, new MetadataBuilder().build()),
					new StructField("integral", DataTypes.IntegerType, false, new MetadataBuilder().build()),
					new StructField("readCount", DataTypes.IntegerType, false, new MetadataBuilder().build()),
					new StructField("count", DataTypes.IntegerType, false, new MetadataBuilder().build()),
					new StructField("patientID", DataTypes.StringType, false, new MetadataBuilder().build()),
					new StructField("bacteriaID", DataTypes.StringType, false, new MetadataBuilder().build())};
			
			StructType resultSchema = new StructType(resultFields);

			// CREATE THE RESULT ROW
			ArrayList<Row> rows = new ArrayList<>();
			// Values follow the schema order: integral is the summed aligned length, readCount the
			// reads with any aligned base, count the SAM line count.
			rows.add(RowFactory.create(depthnumber, coverage, allDepth, countreads, rowreader_sam-1, patientId, bacteriaId));
			Dataset<Row> result = session.createDataFrame(rows, resultSchema);

        	return result;
    	}catch (FileNotFoundException e1) {
    		e1.printStackTrace();
    		return null;
    	}	
    	
    }
    
    /*
     * Add an avgDepth column with the average depth of the bacteria
     */
    public static Dataset<Row> execGlobal (Dataset<Row> localOutput){
    	Dataset<Row> res = localOutput.agg(functions.avg(functions.col("depth")));
    	// Spark names the unaliased aggregate "avg(depth)". getDouble needs at least one non-null
    	// depth, since the average over none is null.
    	double avgDepth = res.select("avg(depth)").limit(1).collectAsList().get(0).getDouble(0);
    	Dataset<Row> reduceOutput = localOutput.withColumn("avgDepth", functions.lit(avgDepth));
    	
    	return reduceOutput;
    }
}
