/*
 * Builds one Spark dataset of device readings by walking a catalog reached over HTTP. It lists all
 * DeviceProfile instances, fetches each profile and keeps those whose trimmed name is in the
 * requested set. For each device listed under that profile's had_by, it reads the device's JSON
 * file from HDFS at coreDataLocation. It flattens the readings and unions the rows together,
 * adding a deviceProfile column. The HDFS host and port come from environment variables, or from
 * defaults when those are unset.
 */
package dell.emc.wwh.library.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogDataBuilder {
    private HttpService httpService;
    /**
     * Both endpoint strings are used as String.format patterns with a single placeholder, which is
     * filled with a class name or an instance id.
     */
    private String getClassInstances;
    private String getInstance;

    private static final Logger LOG = LoggerFactory.getLogger(CatalogDataBuilder.class);


    public CatalogDataBuilder(String baseUrl, String getClassInstancesEndpoint, String getInstanceEndpoint) {
        this.httpService = new HttpService(baseUrl);
        this.getClassInstances = getClassInstancesEndpoint;
        this.getInstance = getInstanceEndpoint;
    }

    /**
     * Returns the data of all devices with the given device types.
     * 
     * @param filePath
     * @param spark
     * @param deviceTypesArray
     * @return data of the devices with their device profile
     */
    public Dataset<Row> buildData(String filePath, SparkSession spark, String[] deviceTypesArray) {
        // The array is turned into a set so that each profile name can be matched in constant
        // time.
        HashSet<String> deviceTypesSet = new HashSet<>(Arrays.asList(deviceTypesArray));
        Dataset<Row> data = null;
        try {
            // The response's value field must be an array of profile ids, each of which is fetched
            // separately.
            JsonObject allDeviceProfiles =
                    this.httpService.getJson(String.format(this.getClassInstances, "DeviceProfile"), JsonObject.class);
            LOG.info("all Device Profiles {}", allDeviceProfiles.toString());
            
			JsonArray deviceProfiles = allDeviceProfiles.getAsJsonArray("value");
            for(JsonElement deviceProfile: deviceProfiles){
                JsonObject profile = this.httpService.getJson(String.format(this.getInstance,
                        deviceProfile.getAsString().trim()), JsonObject.class);
                JsonObject profileObject = profile.get("value").getAsJsonObject();
				JsonElement profileName = profileObject.get("name");
                // A profile without a name field is skipped.
                if(profileName != null){
                    String profileNameString = profileName.getAsString();
                    LOG.info("Profile Name: {}", profileNameString.trim());
                    if(deviceTypesSet.contains(profileNameString.trim())) { 
                        // had_by lists device ids. A matched profile with no had_by has no devices
                        // to read.
                        JsonArray devices = profileObject.getAsJsonArray("had_by");
                        if(devices != null){
                            for (JsonElement device : devices) {
                                JsonObject deviceResponse =
                                        this.httpService.getJson(String.format(this.getInstance,
                                                device.getAsString().trim()), JsonObject.class);

                                JsonObject deviceObject = deviceResponse.get("value").getAsJsonObject();
                                try {
                                    Dataset<Row> newData = spark.read().option("header", "true")
                                            .json("hdfs://" + getHDFSHost() + ":" + getHDFSPort() + "/"
                                                    + deviceObject.get("coreDataLocation").getAsString());
                                    newData.createOrReplaceTempView("test");
                                    // LATERAL VIEW explode gives one output row per element of
                                    // readings. Each row carries the parent record's fields plus
                                    // that reading's value and name.
                                    String sqlQuery = "SELECT created, device, id, modified, origin, pushed, reading.value AS readingVal, reading.name AS readingName "
                                            + "FROM test LATERAL VIEW explode(readings) test AS reading";
                                    newData = newData.sqlContext().sql(sqlQuery);
                                    // The profile name is added as a constant column so that rows
                                    // from different profiles can be told apart after the union.
                                    newData = newData.withColumn("deviceProfile", functions.lit(profileNameString.trim()));
                                    // union matches columns by position. Every piece is built by
                                    // the same SELECT plus one added column, so the columns line
                                    // up.
                                    if(data != null)
                                        data = data.union(newData);
                                    else
                                        data = newData;
                                } catch (Exception e) {
                                    LOG.info("Could not read file: " + deviceObject.get("coreDataLocation"), e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
           
        } catch (IOException e) {
            // HTTP I/O errors are not caught per device, so any one of them ends the whole build
            // with an unchecked exception.
            throw new RuntimeException(e);
        }
        // This is null when no device was read, for example when no profile name matches.
        return data;
    }
	
	public String getHDFSHost(){
		// NAMENODE_HOST is used only when it is set and not empty. Otherwise the host is
		// localhost.
		if(System.getenv("NAMENODE_HOST") != null && System.getenv("NAMENODE_HOST").length() > 0){
			return System.getenv("NAMENODE_HOST");
		}
		
		return "localhost";
	}
		
	public String getHDFSPort(){
		// NAMENODE_PORT is used in the same way, with 9000 as the default. The value is returned
		// as text and pasted into the URL unchanged.
		if(System.getenv("NAMENODE_PORT") != null && System.getenv("NAMENODE_PORT").length() > 0){
			return System.getenv("NAMENODE_PORT");
		}
		
		return "9000";
	}


}
