/*
 * Saves a history snapshot of a maintenance card route as a new mpdm_mrocardroute_h record.
 * generateHistory reads the route's field metadata, copies header fields from the model and groups
 * entry fields by the entry that owns them. Page entries are copied first with newly generated
 * ids, so later entries that point at a page version can be remapped to the copied pages through
 * setPageVersionId. Process entries carry their two sub-entries through setSubentityData. Every
 * copied row stores its source primary key in the column that originalidMap names for its entry,
 * and the snapshot is stamped with card id, date, version and status "C" before saving.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MroCardGeneratePhotoUtils {
	
	/**
	 * Maps each entry name to the snapshot column that stores the source row's primary key.
	 */
	private static Map<String, String> originalidMap = new HashMap<String, String>(16);
	/**
	 * Maps the entries that refer to a page to the column holding that page id; setPageVersionId
	 * reads it.
	 */
	private static Map<String, String> pageidFieldMap = new HashMap<String, String>(16);
	private static final Log logger = LogFactory.getLog(MroCardGeneratePhotoUtils.class);
	
	static {
		originalidMap.put("pageentity", "houroriginalid");
		originalidMap.put("entryentity", "seqoriginalid");
		originalidMap.put("relentryentity", "reloriginalid");
		originalidMap.put("entryentity1", "paneloriginalid");
		originalidMap.put("processentry", "processoriginalid");
		originalidMap.put("subentryentity", "sourceoriginalid");
		originalidMap.put("actentryentity", "actoriginalid");
		originalidMap.put("relentryentity1", "docoriginalid");
		originalidMap.put("entryentity2", "joboriginalid");
		
		pageidFieldMap.put("entryentity", "pageversionid");
		pageidFieldMap.put("processentry", "versionid");
	}

	public static void generateHistory(DynamicObject model) {
		logger.info("generateHistory-----start-----" + model);
		DynamicObject photoEntity = BusinessDataServiceHelper.newDynamicObject("mpdm_mrocardroute_h");
		Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType("mpdm_mrocardroute").getAllFields();
		Set<Map.Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
		Map<String, Set<String>> entryMap = new HashMap<String, Set<String>>(16);
		for (Map.Entry<String, IDataEntityProperty> entry : allFieldSet) {
			String fieldNum = entry.getKey();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			IDataEntityType dataEntityType = dataEntityProperty.getParent();
			String pFieldNum = dataEntityType.getName();
			// Fields owned by an entry are collected in entryMap under the entry's name, and
			// fields owned by the header go to the else branch. A header field named
			// mpdm_mrocardroute enters this branch but is neither grouped nor copied.
			if(pFieldNum!=null&&!pFieldNum.equals("mpdm_mrocardroute")||fieldNum.equals("mpdm_mrocardroute")) {
				if (!pFieldNum.equals("mpdm_mrocardroute")) {
					if (entryMap.containsKey(pFieldNum)) {
						Set<String> set = entryMap.get(pFieldNum);
						set.add(fieldNum);
						entryMap.put(pFieldNum, set);
					} else {
						Set<String> set = new HashSet<String>(16);
						set.add(fieldNum);
						entryMap.put(pFieldNum, set);
					}
				}
			}else {
				// These multi-select base data fields are rebuilt through CardBusinessUtils
				// against the named base data type instead of being assigned directly.
				if (fieldNum.equalsIgnoreCase("typeidentity")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute", model.get(fieldNum), fieldNum,
							"mpdm_typeidentity"));
				} else if (fieldNum.equalsIgnoreCase("traderelation")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute", model.get(fieldNum), fieldNum,
							"mpdm_professiona"));
				} else if (fieldNum.equalsIgnoreCase("mulconditionexe")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute", model.get(fieldNum), fieldNum,
							"mpdm_execondition"));
				} else if (fieldNum.equalsIgnoreCase("mulworkarea")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute", model.get(fieldNum), fieldNum,
							"mpdm_area"));
				} else if (fieldNum.equalsIgnoreCase("mulzone")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute", model.get(fieldNum), fieldNum,
							"mpdm_functionlocation"));
				}else {
					photoEntity.set(fieldNum, model.get(fieldNum));
					// largemajordesc_tag is set whenever largemajordesc is copied.
					if("largemajordesc".equals(fieldNum)) {
						photoEntity.set("largemajordesc_tag", model.get("largemajordesc_tag"));
					}
				}
			}
		}
		if (!entryMap.isEmpty()) {
			DynamicObjectCollection pageEntity = model.getDynamicObjectCollection("pageentity");
			Map<Long, Long> pageIdMap = new HashMap<Long, Long>(16);
			if (pageEntity != null && !pageEntity.isEmpty()) {
				ORM orm = ORM.create();
				// One id is reserved per source page row up front, so the same id can go into both
				// the copied row and pageIdMap before saving; ids[i] pairs with the i-th source
				// row.
				long[] ids = orm.genLongIds("mpdm_processversion", pageEntity.size());
				DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection("pageentity");
				for (int i = 0; i < pageEntity.size(); i++) {
					DynamicObject photoRow = photoEntry.addNew();
					DynamicObject row = pageEntity.get(i);
					Long pkValue = (Long) row.getPkValue();
					for (String field : entryMap.get("pageentity")) {
						photoRow.set(field, row.get(field));
					}
					photoRow.set("id", ids[i]);
					photoRow.set(originalidMap.get("pageentity"), row.getPkValue());
					// Example: a source page with primary key 100 copied under new id 555 records
					// 100 → 555. An entry whose pageversionid is 100 then gets 555.
					pageIdMap.put(pkValue, ids[i]);
				}
			}
			for (Map.Entry<String, Set<String>> mentry : entryMap.entrySet()) {
				String key = mentry.getKey();
				Set<String> value = mentry.getValue();
				// Sub-entries are copied under each process row, and pages were already copied
				// above, so all three are skipped here.
				if (!"subentryentity".equals(key) && !"actentryentity".equals(key)&&!"pageentity".equals(key)) {
					if ("processentry".equals(key)) {
						DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection(key);
						DynamicObjectCollection entryEntity = model.getDynamicObjectCollection(key);
						for (DynamicObject row : entryEntity) {
							DynamicObject photoRow = photoEntry.addNew();
							for (String field : value) {
								photoRow.set(field, row.get(field));
							}
							setPageVersionId(key, row, photoRow, pageIdMap);
							photoRow.set(originalidMap.get(key), row.getPkValue());
							setSubentityData(row, entryMap, "subentryentity", photoRow);
							setSubentityData(row, entryMap, "actentryentity", photoRow);
						}
					} else if(originalidMap.containsKey(key)) {
						DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection(key);
						DynamicObjectCollection modelEntity = model.getDynamicObjectCollection(key);
						for (DynamicObject row : modelEntity) {
							DynamicObject photoRow = photoEntry.addNew();
							for (String field : value) {
								// Attachment rows are copied one by one as new rows keeping only
								// fbasedataid, instead of assigning the source collection.
								if("docattachment".equalsIgnoreCase(field)) {
									DynamicObjectCollection attachments = row.getDynamicObjectCollection(field);
									DynamicObjectCollection photoAttachments = photoRow.getDynamicObjectCollection(field);
									for(DynamicObject attach : attachments) {
										photoAttachments.addNew().set("fbasedataid", attach.get("fbasedataid"));
									}
								}else {
									photoRow.set(field, row.get(field));
								}
							}
							setPageVersionId(key, row, photoRow, pageIdMap);
							photoRow.set(originalidMap.get(key), row.getPkValue());
						}
					}
				}
			}
		}

		Object pkValue = model.getPkValue();
		photoEntity.set("cardid", pkValue);
		photoEntity.set("moddate", MroCardPhotoUtils.getCurrentDate());
		// The version number is worked out by MroCardPhotoUtils from the card id and the history
		// entity name.
		photoEntity.set("photoversion", MroCardPhotoUtils.getPhotoVersion(pkValue, "mpdm_mrocardroute_h"));
		photoEntity.set("status", "C");
		logger.info("generateHistory-----save-----" + photoEntity);	
		SaveServiceHelper.save(new DynamicObject[] { photoEntity });
	}

	/**
	 * Copies the rows of one sub-entry, named by key, from a source process row into its snapshot
	 * row. It uses the fields grouped under that key in entryMap and stores each source primary
	 * key in the key's originalidMap column.
	 */
	public static void setSubentityData(DynamicObject parentRow, Map<String, Set<String>> entryMap, String key, DynamicObject photoParentRow) {

		Set<String> value = entryMap.get(key);
		DynamicObjectCollection photoEntry = photoParentRow.getDynamicObjectCollection(key);
		DynamicObjectCollection entryEntity = parentRow.getDynamicObjectCollection(key);
		for (DynamicObject row : entryEntity) {
			DynamicObject photoRow = photoEntry.addNew();
			for (String field : value) {
				photoRow.set(field, row.get(field));
			}
			photoRow.set(originalidMap.get(key), row.getPkValue());
		}
	}

	/**
	 * Acts only for entries listed in pageidFieldMap, replacing the page reference with the
	 * snapshot page id from pageIdMap. When the referenced value is not a key there, the photo row
	 * keeps whatever value was set before.
	 */
	public static void setPageVersionId(String key, DynamicObject row, DynamicObject photoRow, Map<Long, Long> pageIdMap) {
		if (pageidFieldMap.containsKey(key)) {
			Object versionid = row.get(pageidFieldMap.get(key));
			if (pageIdMap.containsKey(versionid)) {
				photoRow.set(pageidFieldMap.get(key), pageIdMap.get(versionid));
			}
		}
	}

}
