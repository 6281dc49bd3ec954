/*
 * Checks the column helpers on a one-row dataset with the string columns g and v. convertColumn
 * casts a column or puts the missing name in its exception. groupByCols groups the rows or lists
 * every missing name. checkColumnsExist returns the quoted, comma-joined missing names, or an
 * empty string when none are missing.
 */
package dell.emc.datascience.utilities;

import static dell.emc.datascience.TestTables.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dell.emc.datascience.exceptions.ColumnNotFoundException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.Test;

public class UtilitiesTest {

    private static Dataset<Row> data() {
        return table("g,v", "x,1.5");
    }

    @Test
    public void convertColumnCastsOrNamesTheMissingColumn() throws Exception {
        // The cast shows up in the schema as type "double"; a missing column's message is only its
        // quoted name.
        assertEquals("double", Utilities.convertColumn(data(), "v", "double").schema().apply("v").dataType().typeName());
        ColumnNotFoundException e = assertThrows(ColumnNotFoundException.class, () -> Utilities.convertColumn(data(), "w", "double"));
        assertEquals("\"w\"", e.getMessage());
    }

    @Test
    public void groupByColsNamesTheMissingColumns() throws Exception {
        // One row grouped on both columns gives exactly one group.
        assertEquals(1, Utilities.groupByCols(data(), new String[]{"g", "v"}).count().count());
        ColumnNotFoundException e = assertThrows(ColumnNotFoundException.class,
                () -> Utilities.groupByCols(data(), new String[]{"g", "w", "z"}));
        assertEquals("Cannot find columns specified in group: (\"w\",\"z\")", e.getMessage());
    }

    @Test
    public void checkColumnsExistListsOnlyTheMissingOnes() {
        assertEquals("", ExceptionUtility.checkColumnsExist(data(), new String[]{"g", "v"}));
        // Present columns are skipped, and the missing ones keep the order they were requested in.
        assertEquals("\"a\",\"b\"", ExceptionUtility.checkColumnsExist(data(), new String[]{"a", "g", "b"}));
    }
}
