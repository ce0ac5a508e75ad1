package com.ralledor.col.framework.run.ont.util;

import com.huawei.baize.base.math.DigitUtils;
import com.ralledor.col.framework.run.ont.model.HasUuid;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectUtil {
	private CollectUtil(){}
	
	/**
	 * Collects the UUIDs of the given objects.
	 */
    public static Collection<String> collectUuids(
            final Collection<? extends HasUuid> hasUuids) {
        // Null and empty input both yield a new empty list, never null.
        if (hasUuids == null || hasUuids.isEmpty()) {
            return new ArrayList<>(0);
        } else {
            final Collection<String> uuids = new ArrayList<>(hasUuids.size());
            for (HasUuid hasUuid : hasUuids) {
                uuids.add(hasUuid.getUuid());
            }
            return uuids;
        }
    }
    
    /**
     * Checks whether the sn is a hex string.
     * 
     * @param sn
     *            we'll judge the sn
     * @return <tt>true</tt>if <tt>sn</tt> is hex;<tt>false</tt> otherwise.
     */
    public static boolean isHexSN(String sn) {
        return DigitUtils.isHex(sn);
    }
    
    /**
     * Converts each character of the sn to its hex code, separated by colons.
     * 
     * @param sn
     *            sn to convert
     * @return String
     */
    public static String convertSN(String sn) {
        char snArr[] = sn.toCharArray();
        StringBuilder sb = new StringBuilder();
        String item = "";
        for (char ch : snArr) {
            // toHexString gives lowercase hex with no leading zero, so one-digit codes are padded
            // to two. For example, "AB" becomes "41:42" and '\n' becomes "0a".
            item = Integer.toHexString(ch);
            if (item.length() == 1) {
                sb.append('0');
            }
            sb.append(item).append(":");
        }
        // Drops the trailing colon after the last code. An empty sn gives "".
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }
    
    /**
     * Truncates alias names longer than 254 characters.
     * 
     * @param aliasName
     * @return
     */
    public static String cutAlisaName(String aliasName) {
        // Keeps only the first 254 characters. Shorter names are returned unchanged.
        if (aliasName.length() > 254) {
            aliasName = aliasName.substring(0, 254);
        }

        return aliasName;
    }
}
