/*
 * Pairs a start node and an end node and converts the pair to and from a string key of the form
 * type_id_type_id. startEndNodeHash writes that key, and getNew(String) parses it back, using
 * getNodeType to map each type token to a NodeType constant.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class PrimeNodePair {

    private IPrimeNode left;
    private IPrimeNode right;

    /**
     * True only when both nodes exist and each has a non-null id and type.
     */
    public boolean isValid() {
        return isValidNode(left) && isValidNode(right);
    }

    private boolean isValidNode(final IPrimeNode node) {
        return null != node && null != node.getNodeId() && null != node.getNodeType();
    }

    public static PrimeNodePair getNew(final NodeType leftType, final Long leftId, final NodeType rightType,
            final Long rightId) {
        return new PrimeNodePair(IPrimeNode.getPrimeNode(leftType, leftId),
                IPrimeNode.getPrimeNode(rightType, rightId));
    }

    public static PrimeNodePair getNew(final IPrimeNode left, final IPrimeNode right) {
        return new PrimeNodePair(left, right);
    }

    /**
     * Returns null unless both sides are set; a null id or type is concatenated as the text null.
     */
    public String startEndNodeHash() {
        if (left != null && right != null) {
            return left.getNodeType() + "_" + left.getNodeId() + "_" + right.getNodeType() + "_" + right.getNodeId();
        }
        return null;
    }

    public static PrimeNodePair getNew(final String startEndNodeHash) {
        // Example: X_12_Y_34 splits into X, 12, Y, 34; the first digit run anywhere in the key,
        // 12, becomes the left id, and the last two parts, Y and 34, give the right node.
        String [] splitString = startEndNodeHash.split("_");
        Long firstNodeId = null;
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(startEndNodeHash);
        if (m.find()) {
            firstNodeId = Long.valueOf(m.group(0));
        }

        IPrimeNode left = IPrimeNode.getPrimeNode(getNodeType(splitString[0]), firstNodeId);
        IPrimeNode right = IPrimeNode.getPrimeNode(getNodeType(splitString[splitString.length - 2]), Long.valueOf(splitString[splitString.length - 1]));
        return new PrimeNodePair(left, right);

    }

    /**
     * Returns the first constant, in declaration order, whose name contains the token, or null
     * when none does.
     */
    public static NodeType getNodeType (String node) {
        NodeType result = null;
        for (NodeType x : NodeType.values()) {
            if (x.name().contains(node)) {
                result =  x;
                break;
            }
        }
        return result;
    }

    /**
     * Joins two type_id hashes into the same form that the instance method produces.
     */
    public static String startEndNodeHash(String startNodeHash, String endNodeHash) {
        return startNodeHash + "_" + endNodeHash;
    }

    public String getLeftNodeHash() {
        return left.getNodeType() + "_" + left.getNodeId();
    }

    public String getRightNodeHash() {
        return right.getNodeType() + "_" + right.getNodeId();
    }
}
