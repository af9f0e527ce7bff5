/*
 * Maps a production-domain code to the order and stock entity names that are then queried. "E"
 * selects the prop entities and "C" selects the om entities, both matched case-insensitively. Any
 * other value, including null, falls back to the pom entities.
 */
package kd.bd.mpdm.business.movematerials;

import kd.bos.entity.ExtendedDataEntity;

public class GetEntityNameHelper {
    private static final String PROP = "E";
    private static final String OM = "C";

    public static String getOrderEntityNameByDataEntities(ExtendedDataEntity[] dataEntities) {
        // 根据生产领域区分对象
        if (dataEntities.length > 0) {
            // The whole array is resolved from the first element's domain. An empty array skips
            // this and yields pom_mftorder.
            String productiondomain = dataEntities[0].getDataEntity().getString("productiondomain");
            return getOrderEntityNameByDomain(productiondomain);
        }
        return "pom_mftorder";
    }

    public static String getOrderEntityNameByDomain(String productiondomain){
        String orderEntityName = "pom_mftorder";
        // Calling equalsIgnoreCase on the constant lets a null domain reach the default instead of
        // throwing.
        if (PROP.equalsIgnoreCase(productiondomain)) {
            orderEntityName = "prop_mftorder";
        } else if (OM.equalsIgnoreCase(productiondomain)) {
            orderEntityName = "om_mftorder";
        }
        return orderEntityName;
    }

    public static String getStockEntityNameByDomain(String productiondomain){
        String stockEntityName = "pom_mftstock";
        if (PROP.equalsIgnoreCase(productiondomain)) {
            stockEntityName = "prop_mftstock";
        } else if (OM.equalsIgnoreCase(productiondomain)) {
            stockEntityName = "om_mftstock";
        }
        return stockEntityName;
    }


}
