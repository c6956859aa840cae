// Stand-in for the Cyberix platform: rows of plain (custom) tables, over the shared EntityManager's connection.
package org.cyberix.service.custom;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.hibernate.Session;

public class CustomTableService {

    @Inject
    protected EntityManager entityManager;

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /** Inserts a row (id generated unless given) and returns its id. */
    public Long create(String table, Map<String, Object> values) {
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        values.forEach((k, v) -> {
            if (!(v == null && k.equalsIgnoreCase("id"))) {
                cols.add(name(k));
                params.add(v);
            }
        });
        String sql = cols.isEmpty() ? "insert into " + name(table) + " default values returning id"
                : "insert into " + name(table) + " (" + String.join(", ", cols) + ") values ("
                + String.join(", ", cols.stream().map(c -> "?").toList()) + ") returning id";
        return ((Number) run(sql, params, true).get(0).get("id")).longValue();
    }

    public List<Map<String, Object>> list(String table) {
        return list(table, null);
    }

    public List<Map<String, Object>> list(String table, PaginationConfiguration config) {
        List<Object> params = new ArrayList<>();
        String sql = "select * from " + name(table) + where(config, params) + " order by id";
        if (config != null && config.getNumberOfRows() != null) sql += " limit " + config.getNumberOfRows();
        if (config != null && config.getFirstRow() != null) sql += " offset " + config.getFirstRow();
        return run(sql, params, true);
    }

    public long count(String table, PaginationConfiguration config) {
        List<Object> params = new ArrayList<>();
        return ((Number) run("select count(*) as n from " + name(table) + where(config, params), params, true).get(0).get("n")).longValue();
    }

    public Map<String, Object> findById(String table, Long id) {
        List<Map<String, Object>> rows = run("select * from " + name(table) + " where id = ?", List.of(id), true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Updates the row whose id is values' "id" with the other values. */
    public void update(String table, Map<String, Object> values) {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        Object id = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase("id")) {
                id = e.getValue();
            } else {
                sets.add(name(e.getKey()) + " = ?");
                params.add(e.getValue());
            }
        }
        if (sets.isEmpty()) return;
        params.add(id);
        run("update " + name(table) + " set " + String.join(", ", sets) + " where id = ?", params, false);
    }

    private static String where(PaginationConfiguration config, List<Object> params) {
        if (config == null || config.getFilters() == null || config.getFilters().isEmpty()) return "";
        List<String> conds = new ArrayList<>();
        config.getFilters().forEach((key, value) -> {
            String[] k = key.trim().split("\\s+", 2);
            String col = name(k[k.length - 1]);
            switch (k.length == 2 ? k[0] : "") {
                case "" -> {
                    if (value == null) {
                        conds.add(col + " is null");
                    } else {
                        conds.add(col + " = ?");
                        params.add(value);
                    }
                }
                case "inList" -> {
                    Collection<?> values = (Collection<?>) value;
                    conds.add(values.isEmpty() ? "false" : col + " in (" + String.join(", ", values.stream().map(v -> "?").toList()) + ")");
                    params.addAll(values);
                }
                case "toRange" -> {
                    conds.add(col + " <= ?");
                    params.add(value);
                }
                case "fromRange" -> {
                    conds.add(col + " >= ?");
                    params.add(value);
                }
                default -> throw new IllegalArgumentException("unknown filter " + key);
            }
        });
        return " where " + String.join(" and ", conds);
    }

    /** Identifier checked and folded to lower case (case-insensitive names). */
    private static String name(String identifier) {
        if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("bad identifier " + identifier);
        return identifier.toLowerCase();
    }

    private static Object bind(Object v) {
        if (v instanceof BigInteger b) return b.bitLength() < 64 ? (Object) b.longValue() : new BigDecimal(b);
        if (v instanceof Date d && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) return new Timestamp(d.getTime());
        if (v instanceof Enum<?> e) return e.name();
        return v;
    }

    private List<Map<String, Object>> run(String sql, List<Object> params, boolean rows) {
        return entityManager.unwrap(Session.class).doReturningWork(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, bind(params.get(i)));
                List<Map<String, Object>> result = new ArrayList<>();
                if (!rows) {
                    ps.executeUpdate();
                    return result;
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                        result.add(row);
                    }
                }
                return result;
            }
        });
    }
}
