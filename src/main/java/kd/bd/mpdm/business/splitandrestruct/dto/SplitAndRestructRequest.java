/*
 * Holds the input of one run: the entity number of the split-and-restructure bills, the
 * source-order entity key, the split-and-restructure type and the bills to process. The bill list
 * starts empty and setSplitAndRestructList replaces it. The list must not be null when ids are
 * read from it.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分割改制请求数据
 */
public class SplitAndRestructRequest {

    /* 分割改制单实体标识 */
    private String splitAndRestructEntityNumber;
    /* 原工单实体标识 */
    private String srcOrderEntityKey;
    /* 分割改制类型 */
    private String splitAndRestructType;
    /* 待处理的分割改制单 */
    private List<DynamicObject> splitAndRestructList = new ArrayList<>();

    public String getSplitAndRestructEntityNumber() {
        return splitAndRestructEntityNumber;
    }

    public void setSplitAndRestructEntityNumber(String splitAndRestructEntityNumber) {
        this.splitAndRestructEntityNumber = splitAndRestructEntityNumber;
    }

    public String getSrcOrderEntityKey() {
        return srcOrderEntityKey;
    }

    public void setSrcOrderEntityKey(String srcOrderEntityKey) {
        this.srcOrderEntityKey = srcOrderEntityKey;
    }

    public String getSplitAndRestructType() {
        return splitAndRestructType;
    }

    public void setSplitAndRestructType(String splitAndRestructType) {
        this.splitAndRestructType = splitAndRestructType;
    }

    public List<DynamicObject> getSplitAndRestructList() {
        return splitAndRestructList;
    }

    public void setSplitAndRestructList(List<DynamicObject> splitAndRestructList) {
        this.splitAndRestructList = splitAndRestructList;
    }

    /**
     * 待处理的分割改制单id，取自分割改制单集合
     */
    public List<Long> getSplitAndRestructIds() {
        // Keeps the list order and size. Each primary key is turned into a Long through its string
        // form, so a key whose text is not a whole number throws NumberFormatException, and a null
        // key throws NullPointerException.
        List<Long> ids = new ArrayList<>(splitAndRestructList.size());
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            ids.add(Long.valueOf(splitAndRestruct.getPkValue().toString()));
        }
        return ids;
    }
}
