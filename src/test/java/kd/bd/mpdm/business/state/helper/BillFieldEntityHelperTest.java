/*
 * Checks buildFldCalTreeNodes, which turns a bill's metadata into a flat list of tree nodes. A
 * head node and each entry sit under the bill, fields sit under their head or entry, and a
 * basedata field is expanded into the fields of the entity it refers to, under the field's own
 * node. Each node is compared as parent id > node id, so the tests fix both the shape of the tree
 * and the order of the list. The BillTreeBuildParameter settings filter this list: physical fields
 * only, chosen entities, primary-key fields, a property class to match or a basedata property to
 * match.
 */
package kd.bd.mpdm.business.state.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;

class BillFieldEntityHelperTest {

    /**
     * A fresh parameter for each use, since the setters below change a parameter in place.
     */
    private static BillTreeBuildParameter parameter() {
        return new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("test_fieldbill"));
    }

    private static List<String> nodes(BillTreeBuildParameter parameter) {
        return BillFieldEntityHelper.buildFldCalTreeNodes(parameter).stream()
                .map(node -> node.getParentid() + ">" + node.getId()).collect(Collectors.toList());
    }

    @Test
    void headThenEntryWithTheirFields() {
        List<TreeNode> nodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter());
        // The head node has id billhead, and head fields carry no prefix while the entry's fields
        // carry the entry id, as in entryentity.qty. The number and baseqty fields of material sit
        // under the material node.
        assertEquals("[test_fieldbill>billhead, billhead>billno, billhead>material, material>material.number, "
                + "material>material.baseqty, billhead>remark, test_fieldbill>entryentity, entryentity>entryentity.qty]",
                nodes(parameter()).toString());
        // Node text is the entity's caption: 单据头 for the head and Lines for the entry at index 6.
        assertEquals("单据头", nodes.get(0).getText());
        assertEquals("Lines", nodes.get(6).getText());
    }

    @Test
    void filtersLeaveOutFieldsAndEntities() {
        BillTreeBuildParameter physical = parameter();
        physical.setOnlyPhysicsField(true);
        physical.setSelectedEntity(Collections.singletonList("test_fieldbill"));
        // With both settings, remark and the whole entry are gone, while the material reference is
        // still expanded.
        assertEquals("[test_fieldbill>billhead, billhead>billno, billhead>material, material>material.number, "
                + "material>material.baseqty]", nodes(physical).toString());

        BillTreeBuildParameter keys = parameter();
        keys.setSelectedEntity(Collections.singletonList("entryentity"));
        keys.setIncludePKField(true);
        keys.setDynamicText(true);
        List<TreeNode> keyNodes = BillFieldEntityHelper.buildFldCalTreeNodes(keys);
        // The primary-key fields id and seq come first in the entry, and dynamic text wraps every
        // field id in braces.
        assertEquals("[test_fieldbill>entryentity, entryentity>{entryentity.id}, entryentity>{entryentity.seq}, "
                + "entryentity>{entryentity.qty}]", nodes(keys).toString());
        // With dynamic text, a field's caption is prefixed with its entity's caption, giving
        // Lines.内码 for the entry's id.
        assertEquals("Lines.内码", keyNodes.get(1).getText());

        // A basedata field that does not match a decimal filter is still expanded, and stands after
        // its matching fields, under its entity's prefix.
        BillTreeBuildParameter decimals = parameter();
        decimals.setMatchedClassType(DecimalProp.class);
        // Only DecimalProp fields pass, so billno and remark go, and material stays only as the
        // parent of baseqty, with its own node placed after that child.
        assertEquals("[test_fieldbill>billhead, material>material.baseqty, billhead>material, test_fieldbill>entryentity, "
                + "entryentity>entryentity.qty]", nodes(decimals).toString());
        BillTreeBuildParameter entryDecimals = new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("demo_bizbill"));
        entryDecimals.setMatchedClassType(DecimalProp.class);
        // In an entry, the prefix grows with each level of reference, as in
        // entryentity.material.baseunit.convrate, and each non-matching basedata node again
        // follows its matching children.
        assertEquals("[demo_bizbill>entryentity, entryentity.material.baseunit>entryentity.material.baseunit.convrate, "
                + "entryentity.material>entryentity.material.baseunit, "
                + "entryentity.material.auxptyunit>entryentity.material.auxptyunit.convrate, "
                + "entryentity.material>entryentity.material.auxptyunit, entryentity>entryentity.material, "
                + "entryentity>entryentity.qty]", nodes(entryDecimals).toString());
    }

    @Test
    void aMaterialReferenceIsExpandedAndItsOwnReferencesEndInTheirPlainFields() {
        // bd_material.masterid refers to bd_material itself
        List<String> nodes = nodes(new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("demo_bizbill")));
        // The full demo_bizbill tree has 33 nodes; masterid is expanded once into plain fields,
        // and none of those opens a further level.
        assertEquals(33, nodes.size());
        assertEquals("[entryentity.material>entryentity.material.masterid, "
                + "entryentity.material.masterid>entryentity.material.masterid.number, "
                + "entryentity.material.masterid>entryentity.material.masterid.name, "
                + "entryentity.material.masterid>entryentity.material.masterid.status, "
                + "entryentity.material.masterid>entryentity.material.masterid.enable, "
                + "entryentity.material.masterid>entryentity.material.masterid.isuseauxpty, "
                + "entryentity.material.masterid>entryentity.material.masterid.enablelot, "
                + "entryentity.material.masterid>entryentity.material.masterid.unitconvertdir, entryentity>entryentity.qty]",
                nodes.subList(24, 33).toString());

        // a basedata property matches the basedata fields, nested ones too
        BillTreeBuildParameter references = new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("demo_bizbill"));
        references.setMatchedProperty(EntityMetadataCache.getDataEntityType("bd_material").getProperty("masterid"));
        // Every node kept here is a basedata field, and a matching field comes before its own
        // children, unlike the non-matching material in the decimal case.
        assertEquals("[demo_bizbill>entryentity, entryentity>entryentity.material, entryentity.material>entryentity.material.baseunit, "
                + "entryentity.material>entryentity.material.auxptyunit, entryentity.material>entryentity.material.masterid]",
                nodes(references).toString());
    }
}
