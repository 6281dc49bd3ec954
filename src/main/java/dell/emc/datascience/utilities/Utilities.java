package dell.emc.datascience.utilities;

import dell.emc.datascience.exceptions.ColumnNotFoundException;

import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;

public class Utilities {

    /**
     * method to convert a column of a dataset from a Spark Dataset
     * to a column of a different type
     *
     * @param dataset Dataset (Spark) on which to recast column
     * @param colName column name to change type
     * @param newType new datatype as string
     * @return Dataset (Spark), with column with new type
     * @throws ColumnNotFoundException if colName is not present in Dataset (data)
     */
    public static Dataset<Row> convertColumn(Dataset<Row> dataset, String colName, String newType)
            throws ColumnNotFoundException{
        try{
            // The column is renamed, then cast back under its original name, which moves it to the
            // end of the column list. The input must not already have a column named oldName.
            // Spark ignores a rename of a missing column, so a missing colName shows up as the
            // failure of col("oldName").
            Dataset<Row> renamed = dataset.withColumnRenamed(colName, "oldName");
            return renamed.withColumn(colName, renamed.col("oldName").cast(newType)).drop("oldName");
        }catch(Exception e){
            // report missing columns through a readable exception
            String errorMessage = ExceptionUtility.checkColumnsExist(dataset, new String[]{colName});
            // An empty message means the column exists, so the failure has another cause, such as
            // a type name Spark cannot parse. It is rethrown unchecked.
            if(!errorMessage.equals("")){
                throw new ColumnNotFoundException(errorMessage, e);
            }else{
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * method to use relational grouped dataset in Spark
     * This is to reuse logic
     *
     * @param dataset Dataset (Spark) to group by column(s)
     * @param colsToGroup columns for grouping
     * @return RelationalGroupedDataset (Spark) by grouped by columns
     * @throws ColumnNotFoundException if a column in colsToGroup is not present in dataset
     */
    public static RelationalGroupedDataset groupByCols(Dataset<Row> dataset, String[] colsToGroup)
        throws ColumnNotFoundException {

        // An empty array groups the whole dataset as one group, so aggregations yield a single
        // row.
        if(colsToGroup.length < 1){
            return dataset.groupBy(new Column[0]);
        }else{
            try{
                if (colsToGroup.length == 1) {
                    return dataset.groupBy(colsToGroup[0]);
                } else {
                    // Spark's groupBy(String, String...) takes the first name separately from the
                    // rest.
                    return dataset.groupBy(colsToGroup[0], Arrays.copyOfRange(colsToGroup, 1, colsToGroup.length));
                }
            }catch(Exception e){
                String errorMessage = ExceptionUtility.checkColumnsExist(dataset, colsToGroup);
                if(!errorMessage.equals("")){
                    errorMessage = "Cannot find columns specified in group: (" + errorMessage + ")";
                    throw new ColumnNotFoundException(errorMessage, e);
                }else{
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
