/*
 * Builds a flat list of tree nodes describing a bill's fields for a field picker: an entity node
 * for the bill head or an entry, followed by nodes for its fields that pass the type filter in the
 * build parameter. Each node names its parent by id, so the tree comes from ids rather than
 * nesting. Basedata fields are expanded recursively into the referenced entity's fields. A
 * basedata node is kept when it matches itself or when some field beneath it matches. Field ids
 * are dotted paths built from a prefix, optionally wrapped in braces for dynamic text.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {

	/**
	 * 构造字段节点
	 *
	 * @param parameter 构造参数
	 */
	public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
		// Each entity node is followed directly by its field nodes; an entity with no field nodes
		// adds nothing to the result, not even its own node.
		List<TreeNode> nodes = new ArrayList<>();
		MainEntityType mainType = parameter.getMainType();
		HashSet<String> selectedEntity = new HashSet<>();
		selectedEntity.addAll(parameter.getSelectedEntity());
		// An empty selection means every entity of the bill, so a caller that selects nothing gets
		// all entities rather than none.
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<>();
			Set<String> allEntityKeys = mainType.getAllEntities().keySet();
			for (String entityKey : allEntityKeys) {
				selectedEntity.add(entityKey);
			}
		}
		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if(!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			// Link entries are skipped even when they are selected.
			if (entityType instanceof LinkEntryType) {
				continue;
			}
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			boolean isHead = false;
			// The main entity gets the fixed id billhead and a localized label, and its fields get
			// no prefix; entries keep their name as id and use their display name as label, or an
			// empty label when there is none.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "BillFieldEntityHelper_0",
						"bd-mpdm-business", new Object[0]);
				entityNodeId = "billhead";
				isHead = true;
			} else if (entityType.getDisplayName() != null) {
				entityNodeName = entityType.getDisplayName().toString();
			}

			// The entity node's parent id is the main entity's name.
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			// 实体的属性节点集合
			List<TreeNode> entityFldNodes = new ArrayList<>();

			if (parameter.isIncludePKField()) {
				
				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}

			for (IDataEntityProperty property : entityType.getFields().values()) {
				boolean matched = false;
				// With isOnlyPhysicsField, fields without an alias are dropped; fields named id or
				// seq are dropped here, while the primary key and the entry seq are added by
				// buildPKFldTreeNode when isIncludePKField is set.
				if ((parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) ||
						// 内码，序号单独处理，不加入到基础字段
						"id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}

				TreeNode fldNode = null;
				// Head fields use an empty prefix and entry fields the entity's extend name, so a
				// field qty under extend name entryentity gets the id entryentity.qty.
				if (isHead) {
					fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
				} else {
					fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getExtendName(), parameter.isDynamicText());
				}
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}
				// 基础资料字段可展开下级属性层级, even when it did not match itself
				if(property instanceof  BasedataProp) {
					if (fldNode == null) {
						// A basedata field that failed the filter is rebuilt with both filters
						// null, which isMatchType always accepts, so the node can serve as parent
						// of its referenced fields.
						fldNode = BuildFldTreeNode(property, null, null, entityNode, isHead ? "" : entityType.getExtendName(), parameter.isDynamicText());
					}
					BasedataProp bdProp = (BasedataProp)property;
					MainEntityType bdType = (MainEntityType)bdProp.getComplexType();
					// The prefix for referenced fields is the property name for the head, or
					// extendName.property for entries, so a name field under entryentity.material
					// gets the id entryentity.material.name.
					List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(), parameter.getMatchedClassType(), fldNode, (isHead ? "" : entityType.getExtendName() + '.') + property.getName(), parameter.isDynamicText());
					if(refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						// An unmatched basedata node is added only when something beneath it
						// matched, and it comes after its referenced nodes, so in the list a
						// parent can follow its children.
						if(!matched) {
							entityFldNodes.add(fldNode);
						}
					}
				}
			}
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}
		return nodes;
	}

	/**
	 * 构造单个属性节点
	 *
	 * @param fldProperty      属性
	 * @param matchedProperty  需要匹配类型的属性
	 * @param matchedClassType 需要匹配的属性类型
	 * @param parentNode       父节点
	 */
	private static TreeNode BuildFldTreeNode(IDataEntityProperty fldProperty,
											 IDataEntityProperty matchedProperty,
											 Class<?> matchedClassType,
											 TreeNode parentNode,
											 String prefix,
											 boolean isDynamicText) {
		// Returns null when the field fails isMatchType or is not a DynamicProperty; callers treat
		// that null as a field that is not shown.
		TreeNode fldNode = null;
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = null;
		if (fldProperty instanceof DynamicProperty) {
			prop = (DynamicProperty) fldProperty;
		}
		if (isMatch && prop != null) {
			// With prefix entryentity and name qty the id is entryentity.qty, or {entryentity.qty}
			// when isDynamicText is set; a blank prefix gives just qty.
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if(isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}

			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			// New field nodes start closed and hang under parentNode by its id.
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);

		}
		return fldNode;
	}

	/**
	 * 判断属性类型是否匹配
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
		// Starts as a match, so when both filters are null every field matches.
		boolean isMatch = true;
		if (matchedClassType != null) {
			if (!matchedClassType.isInstance(fldProperty)) {
				isMatch = false;
			}
		}

		if (matchedProperty != null) {
			// Two basedata fields match outright when the field is an instance of the matched
			// field's class or comes from the same sample master; these early returns ignore a
			// failed matchedClassType check above. Otherwise they must name the same base entity
			// id, compared without case.
			if (matchedProperty instanceof BasedataProp && fldProperty instanceof BasedataProp) {
				BasedataProp matchedBdProp = (BasedataProp) matchedProperty;
				BasedataProp fldBdProp = (BasedataProp) fldProperty;
				if (matchedProperty.getClass().isInstance(fldProperty)) {
					return true;
				}
				if (matchedBdProp.isFromSampleMaster(fldBdProp)) {
					return true;
				}
				if (!StringUtils.equalsIgnoreCase(matchedBdProp.getBaseEntityId(), fldBdProp.getBaseEntityId())) {
					isMatch = false;
				}
			} else {
				// A field that is not basedata on both sides must be an instance of the matched
				// property's class.
				if (!matchedProperty.getClass().isInstance(fldProperty)) {
					isMatch = false;
				}
			}

			// A failed match is relaxed by family: date and datetime accept each other, as do
			// integer, decimal and quantity, and text, multilingual text and combo. This also
			// undoes a failure that came from matchedClassType.
			if (!isMatch) {
				if ((matchedProperty instanceof DateProp || matchedProperty instanceof DateTimeProp) &&
						(fldProperty instanceof DateProp || fldProperty instanceof DateTimeProp)) {
					isMatch = true;
				} else if ((matchedProperty instanceof IntegerProp || matchedProperty instanceof DecimalProp || matchedProperty instanceof QtyProp) &&
						(fldProperty instanceof IntegerProp || fldProperty instanceof DecimalProp || fldProperty instanceof QtyProp)) {
					isMatch = true;
				} else if ((matchedProperty instanceof TextProp || matchedProperty instanceof MuliLangTextProp || matchedProperty instanceof ComboProp) &&
						(fldProperty instanceof TextProp || fldProperty instanceof MuliLangTextProp || fldProperty instanceof ComboProp)) {
					isMatch = true;
				}
			}
		}

		return isMatch;
	}
	/**
	 * 构造基础资料引用属性节点集合
	 *
	 * @param bdType    属性对应的类型
	 * @param bdFldNode 父节点
	 */
	private static List<TreeNode> BuildBDFldRefPropNodes(MainEntityType bdType,
														 IDataEntityProperty matchedProperty,
														 Class<?> matchedClassType, TreeNode bdFldNode,
														 String prefix,
														 boolean isDynamicText) {
		// A null type gives an empty list, which ends the recursion for a basedata field whose
		// complex type is absent.
		List<TreeNode> refNodes = new ArrayList<>();
		if (bdType == null) {
			return refNodes;
		}
		for (IDataEntityProperty property : bdType.getFields().values()) {
			// Entry collections of the referenced entity are not offered.
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = BuildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}
			if(property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = BuildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp = (BasedataProp)property;
				MainEntityType subBdType = (MainEntityType)bdProp.getComplexType();
				// The prefix grows by one segment per basedata hop, so material becomes
				// material.group and a field under it gets the id material.group.name.
				String subPrefix = prefix + "." + property.getName();
				List<TreeNode> subRefNodes = BuildBDFldRefPropNodes(subBdType, matchedProperty, matchedClassType, fldNode, subPrefix, isDynamicText);
				if(subRefNodes.size() > 0) {
					refNodes.addAll(subRefNodes);
					if(!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}

		return refNodes;
	}

	/**
	 * 构造主键字段节点
	 *
	 * @param entityType     实体
	 * @param entityNode     实体节点
	 * @param entityFldNodes 属性节点集合
	 */
	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes, BillTreeBuildParameter parameter) {
		
		// The head's primary key gets no prefix, while an entry's primary key and seq are prefixed
		// with the entry's name, not its extend name. Each node gets the entity's display name
		// plus a localized suffix as its label and is added only when it passes the same type
		// filter.
		if (entityType instanceof MainEntityType) {
			// 主实体主键
			TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType() , entityNode, "", parameter.isDynamicText());
			if (idNode != null) {
				String info = String.format(ResManager.loadKDString("%1$s.内码", "BillFieldEntityHelper_4",
						"bd-mpdm-business", new Object[0]), entityType.getDisplayName().toString());
				idNode.setText(info);
				entityFldNodes.add(idNode);
			}
		} else {
			TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
			if (idNode != null) {
				String info = String.format(ResManager.loadKDString("%1$s.内码", "BillFieldEntityHelper_4",
						"bd-mpdm-business", new Object[0]), entityType.getDisplayName().toString());
				idNode.setText(info);
				entityFldNodes.add(idNode);
			}

			// 分录序号
			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = BuildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
				if (seqNode != null) {
					String info = String.format(ResManager.loadKDString("%1$s.序号", "BillFieldEntityHelper_5",
							"bd-mpdm-business", new Object[0]), entityType.getDisplayName().toString());
					seqNode.setText(info);
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

}
