/*
 * Records one imported base-data reference: its entity, number and imported name, whether a stored
 * record has that number, and whether that record's name equals the imported one. Equality and
 * hash use only entity, number and name, so a set keeps the first record added for a reference and
 * drops later ones.
 */
package kd.hr.brm.common.model;

import java.util.Objects;

/**
 * 导入纠错数据：导入行按编码引用的基础资料
 */
public class RuleImpCorrectData {
    private final String entityNumber;
    private final String number;
    private final String name;
    private final boolean found;
    /**
     * Null when nothing was found, since no name could be compared.
     */
    private final Boolean matched;

    public RuleImpCorrectData(String entityNumber, String number, String name, boolean found, Boolean matched) {
        this.entityNumber = entityNumber;
        this.number = number;
        this.name = name;
        this.found = found;
        this.matched = matched;
    }

    public boolean getFound() {
        return found;
    }

    public Boolean getMatched() {
        return matched;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleImpCorrectData)) {
            return false;
        }
        RuleImpCorrectData other = (RuleImpCorrectData) o;
        return Objects.equals(entityNumber, other.entityNumber) && Objects.equals(number, other.number) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, number, name);
    }

    @Override
    public String toString() {
        return entityNumber + " " + number + " " + name + " found=" + found + " matched=" + matched;
    }
}
