package dell.emc.datascience.statistics.descriptive;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.ExceptionUtility;
import dell.emc.datascience.utilities.Utilities;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

/**
 * This class is used specifically for creating Executor methods for
 * ContingencyTable module
 */
public class ContingencyTableExecutor {
    /**
     * This function creates a crosstab as DataFrame.
     *
     * @param originalDataSet DataFrame
     * @param rowVariable     String : variable whose values will be the distinct values
     *                        of the first column.
     * @param columnVariable  String : variable whose distinct values will be the names of the
     *                        columns.
     * @return DataFrame
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execLocal(Dataset<Row> originalDataSet,
                                         String rowVariable,
                                         String columnVariable)
            throws ColumnNotFoundException {
        try {
            // Spark names the crosstab's first column rowVariable_columnVariable and fills it with
            // the distinct row values; each other column is a distinct column value holding pair
            // counts. Sorting on it orders rows by row value.
            Dataset<Row> newData = originalDataSet.stat().crosstab(rowVariable, columnVariable);
            newData = newData.sort(rowVariable + "_" + columnVariable);
            return newData;
        } catch (Exception e) {
            // Failure is reported as missing columns when any are; otherwise it is unexpected and
            // rethrown unchecked.
            String message = ExceptionUtility.checkColumnsExist(originalDataSet,
                    new String[]{rowVariable, columnVariable});
            if (!message.equals("")) {

                throw new ColumnNotFoundException("Cannot find column: " + message + ".", e);
            } else {
                //Fatal error
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Converts all columns except the column formed by concatenating rowVariable and
     * columnVariable columns to long, then groups by that column and then does a sum on
     * that. The latter makes sure we do not have two columns named the same way. Finally
     * the name of all columns will be changed to take out any undesired character.
     *
     * @param originalDataSet DataFrame
     * @param rowVariable     String
     * @param columnVariable  String
     * @return DataFrame
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execGlobal(Dataset<Row> originalDataSet,
                                          String rowVariable,
                                          String columnVariable)
            throws ColumnNotFoundException, InvalidDatasetException {
        // Must equal the first column name crosstab gives in execLocal, or the grouping below
        // fails.
        String groupVariable = rowVariable + "_" + columnVariable;
        for (StructField field : originalDataSet.schema().fields()) {
            String name = field.name();
            if (!name.equals(groupVariable)) {
                try {
                    // Count columns become long so sum() adds them; the key column stays as it is.
                    originalDataSet = Utilities.convertColumn(originalDataSet, field.name(), "long");
                } catch (ColumnNotFoundException e) {
                }
            }
        }
        try {
            // Partial tables sharing a row value merge into one row, with each count column
            // summed.
            originalDataSet = originalDataSet.groupBy(groupVariable).sum();
        } catch (Exception e) {
            String message = ExceptionUtility.checkColumnsExist(originalDataSet,
                    new String[]{rowVariable, columnVariable});
            if (!message.equals("")) {
                throw new ColumnNotFoundException("Cannot find column " + message
                        + ".\nCheck that rowVariable and columnVariable are correct.", e);
            } else {
                message = ExceptionUtility.checkColumnsExist(originalDataSet,
                        new String[]{groupVariable});
                if (!message.equals("")) {
                    throw new InvalidDatasetException("The column " + message
                            + " should exist in the dataset.", e);
                } else {
                    //Fatal error
                    throw new RuntimeException(e);
                }
            }
        }

        // Strip the "sum(" prefix and ")" suffix added by the aggregation
        String[] newNames = new String[originalDataSet.schema().fields().length];
        newNames[0] = originalDataSet.schema().fields()[0].name();
        for (int i = 1; i < originalDataSet.schema().fields().length; i++) {
            String name = originalDataSet.schema().fields()[i].name();
            // The key column leads the groupBy result; the rest are named like "sum(yes)", and
            // substring(4, length - 1) gives back "yes".
            newNames[i] = name.substring(4, name.length() - 1);
        }

        return originalDataSet.toDF(newNames);
    }
}
