/*
 * Checks generateHistory, which saves a copy of a mpdm_mrocardroute card as a mpdm_mrocardroute_h
 * snapshot that points back to the card through cardid. Pages get new ids in the copy and keep the
 * old id in houroriginalid. Steps and processes refer to a page by id, so they are pointed at the
 * new page ids. Every copied row keeps its source row's id in an original-id field, and snapshots
 * of one card are numbered by photoversion from 1 upwards.
 */
package kd.bd.mpdm.business.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class MroCardGeneratePhotoUtilsTest {

    /**
     * Returns the new row so that a process row can take sub-entries of its own.
     */
    private static DynamicObject add(DynamicObject parent, String entry, long id, String field, Object value) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        row.set("id", id);
        row.set(field, value);
        return row;
    }

    /**
     * Card 1 "X" (type identities 31, 32): page 10, step 20 on page 10, process 40 on page 10 with
     * source 41 and action 42.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("mpdm_mrocardroute");
        card.set("id", 1L);
        card.set("name", "X");
        DynamicObject[] types = new DynamicObject[2];
        for (int i = 0; i < types.length; i++) {
            types[i] = BusinessDataServiceHelper.newDynamicObject("mpdm_typeidentity");
            types[i].set("id", 31L + i);
            // typeidentity is a collection of rows, each holding one referenced id, here 31 and
            // 32.
            card.getDynamicObjectCollection("typeidentity").addNew().set("fbasedataid_id", 31L + i);
        }
        add(card, "pageentity", 10L, "pagename", "P");
        // Step 20 and process 40 refer to page 10 by its id, which is the value the snapshot has
        // to remap.
        add(card, "entryentity", 20L, "pageversionid", 10L);
        DynamicObject process = add(card, "processentry", 40L, "versionid", 10L);
        add(process, "subentryentity", 41L, "sourcename", "S");
        add(process, "actentryentity", 42L, "actname", "A");
        // The type identities are saved before the card that refers to them.
        SaveServiceHelper.save(types);
        SaveServiceHelper.save(new DynamicObject[]{card});
    }

    private static DynamicObject[] photos() {
        // Ordered by photoversion, so index 0 is the first snapshot.
        return BusinessDataServiceHelper.load("mpdm_mrocardroute_h", "id",
                new QFilter("cardid", "=", 1L).toArray(), "photoversion");
    }

    @Test
    void snapshotCopiesTheCardWithNewPageIdsAndSourceIds() {
        MroCardGeneratePhotoUtils.generateHistory(BusinessDataServiceHelper.loadSingle(1L, "mpdm_mrocardroute"));

        DynamicObject[] photos = photos();
        assertEquals(1, photos.length);
        DynamicObject photo = photos[0];
        // Status C, version 1 as an int, and cardid as the long id of card 1.
        assertEquals(Arrays.asList("X", 1, "C", 1L), Arrays.asList(photo.get("name"), photo.get("photoversion"),
                photo.get("status"), photo.get("cardid_id")));
        assertTrue(photo.get("moddate") != null);
        assertEquals(Arrays.asList(31L, 32L), Arrays.asList(photo.getDynamicObjectCollection("typeidentity").get(0)
                .get("fbasedataid_id"), photo.getDynamicObjectCollection("typeidentity").get(1).get("fbasedataid_id")));

        DynamicObject page = photo.getDynamicObjectCollection("pageentity").get(0);
        Object pageId = page.getPkValue();
        // The snapshot's page has a newly made id rather than the card's page id 10.
        assertNotEquals(10L, pageId);
        assertEquals(Arrays.asList("P", 10L), Arrays.asList(page.get("pagename"), page.get("houroriginalid")));
        DynamicObject step = photo.getDynamicObjectCollection("entryentity").get(0);
        // The step now points at the new page id and keeps 20 as its original id; process 40 below
        // is remapped the same way.
        assertEquals(Arrays.asList(pageId, 20L), Arrays.asList(step.get("pageversionid"), step.get("seqoriginalid")));
        DynamicObject process = photo.getDynamicObjectCollection("processentry").get(0);
        assertEquals(Arrays.asList(pageId, 40L), Arrays.asList(process.get("versionid"), process.get("processoriginalid")));
        DynamicObject source = process.getDynamicObjectCollection("subentryentity").get(0);
        DynamicObject action = process.getDynamicObjectCollection("actentryentity").get(0);
        // The process's sub-entries are copied with their contents and keep the original ids 41
        // and 42.
        assertEquals(Arrays.asList("S", 41L, "A", 42L), Arrays.asList(source.get("sourcename"),
                source.get("sourceoriginalid"), action.get("actname"), action.get("actoriginalid")));
    }

    @Test
    void everySnapshotTakesTheNextVersion() {
        DynamicObject card = BusinessDataServiceHelper.loadSingle(1L, "mpdm_mrocardroute");
        MroCardGeneratePhotoUtils.generateHistory(card);
        // The same card object passed twice still gets versions 1 and 2.
        MroCardGeneratePhotoUtils.generateHistory(card);
        DynamicObject[] photos = photos();
        assertEquals(Arrays.asList(1, 2), Arrays.asList(photos[0].get("photoversion"), photos[1].get("photoversion")));
        // Page ids are made anew for each snapshot, not shared between them.
        assertNotEquals(photos[0].getDynamicObjectCollection("pageentity").get(0).getPkValue(),
                photos[1].getDynamicObjectCollection("pageentity").get(0).getPkValue());
    }
}
