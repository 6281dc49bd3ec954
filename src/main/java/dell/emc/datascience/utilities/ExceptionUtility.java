package dell.emc.datascience.utilities;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class ExceptionUtility {

    /**
     * Method to check if column(s) exist in Dataset
     *
     * @param dataset   Dataset to check columns against
     * @param columnNames   array of columns to check against dataset
     * @return   message indicating which columns are not present in dataset
     */
    public static String checkColumnsExist(Dataset<Row> dataset, String[] columnNames){
        String message = "";
        boolean error = false;

        String[] fields = dataset.columns();
        for(String column: columnNames){
            boolean found = false;
            for(String field: fields){
                if(column.equals(field)){
                    found = true;
                    break;
                }
            }
            if(!found){
                error = true;
                message = message + "\"" + column + "\",";
            }
        }

        if(error){
            // Drops the trailing comma left by the loop.
            message = message.substring(0, message.length() - 1);
        }

        return message;
    }
}
