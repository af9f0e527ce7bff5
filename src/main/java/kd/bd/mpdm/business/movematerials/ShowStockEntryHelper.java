/*
 * Rebuilds the form's "stockentry" grid from the stock bill entries whose ids are passed in.
 * getSelectFileds reads the grid's own property names from metadata and turns them into a select
 * list, filling the caller's field list as a side effect. showStockEntryByEntryIds queries the
 * stock entity chosen from the form's productiondomain value and keys each row by stockentry.id.
 * It then writes the rows back in the order of the given ids, replacing whatever the grid held,
 * and refreshes the view.
 */
package kd.bd.mpdm.business.movematerials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowStockEntryHelper {
	/**
	 * Ids with no matching row are skipped. A duplicated id yields a duplicated grid row, because
	 * rows are looked up per id from the list rather than emitted from the query.
	 */
	public static void showStockEntryByEntryIds(IFormView view,
			List<Long> stockEntryIds) {
		// Empty here and filled by getSelectFileds, so it must be passed in before rows are read;
		// the same list drives both the query aliases and the grid columns.
		List<String> fields = new ArrayList<>();
		String entityName = view.getEntityId();
		String selectFields = getSelectFileds(fields, entityName);

		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		String productiondomain = (String) model.getValue("productiondomain");

		String stockEntityName = GetEntityNameHelper
				.getStockEntityNameByDomain(productiondomain);

		model.beginInit();

		TableValueSetter vs = new TableValueSetter(new String[0]);
		Map<Long, Map<String, Object>> stockEntryIdAndRow = new HashMap<>(
				stockEntryIds.size());

		// stockentry.id is appended to the select list only so rows can be keyed; it is not one of
		// the copied fields. The try block closes the DataSet before the grid is touched.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(
						"showStockEntryByEntryIds",
						stockEntityName,
						selectFields + ",stockentry.id",
						new QFilter("stockentry.id", "in", stockEntryIds)
								.toArray(), null)) {
			for (Row row : dataSet) {
				Map<String, Object> map = new HashMap<>(fields.size());
				for (String field : fields) {
					map.put(field, row.get(field));
				}
				// If two rows carry the same entry id, the later one replaces the earlier.
				stockEntryIdAndRow.put(row.getLong("stockentry.id"), map);
			}

		}

		// Walking the caller's list, not the query result, gives the grid the caller's order.
		for (Long stockEntryId : stockEntryIds) {
			Map<String, Object> map = stockEntryIdAndRow.get(stockEntryId);
			if (map != null) {
				for (String field : fields) {
					vs.addField(field, new Object[] { map.get(field) });
				}
			}

		}

		// Old rows are removed first, so the grid ends up holding only the requested entries.
		model.deleteEntryData("stockentry");
		model.batchCreateNewEntryRow("stockentry", vs);
		model.endInit();
		view.updateView("stockentry");
	}

	/**
	 * Adds every stockentry property name to fields except "id", "seq" and names ending in "_id".
	 * It returns "alias-source" pairs joined by commas, where "id estockid" always comes first.
	 * For example, a property named "xqty" becomes "stockentry.qty xqty".
	 */
	public static String getSelectFileds(List<String> fields, String entityName) {
		MainEntityType targetMetaType = MetadataServiceHelper
				.getDataEntityType(entityName);

		EntryType entityType = (EntryType) targetMetaType.getAllEntities().get(
				"stockentry");
		DataEntityPropertyCollection properties = entityType.getProperties();

		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			if ((!name.endsWith("_id")) && (!name.equals("id"))
					&& (!name.equals("seq"))) {
				fields.add(name);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("id estockid,");
		for (String field : fields) {
			// This column is read from the bill header rather than from the entry.
			if ("estockbillno".equalsIgnoreCase(field)) {
				sb.append("billno").append(" ").append("estockbillno")
						.append(",");
				continue;
			}

			if ("estockseq".equalsIgnoreCase(field)) {
				sb.append("stockentry.seq").append(" ").append("estockseq")
						.append(",");
				continue;
			}

			// estockid is already selected as the header id at the start, so it is not added a
			// second time.
			if (!"estockid".equals(field)) {
				// entry field names carry a one-letter prefix over the source field name
				String selectField = field.substring(1);

				sb.append("stockentry.").append(selectField).append(" ")
						.append(field).append(",");
			}
		}
		// Drops the trailing comma; the builder always holds at least "id estockid," so the result
		// is never empty.
		return sb.substring(0, sb.length() - 1);
	}
}
