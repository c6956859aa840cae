// Stand-in for the Cyberix platform: generic persistence service of one entity class.
package org.cyberix.service.base;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.BaseEntity;

public abstract class PersistenceService<E extends BaseEntity> {

    @Inject
    protected EntityManager entityManager;

    private Class<E> entityClass;

    /** The entity class, from the generic superclass (walking up past container subclasses). */
    @SuppressWarnings("unchecked")
    protected Class<E> getEntityClass() {
        if (entityClass == null) {
            Class<?> c = getClass();
            while (!(c.getGenericSuperclass() instanceof ParameterizedType p && p.getRawType() == PersistenceService.class)) {
                c = c.getSuperclass();
            }
            entityClass = (Class<E>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return entityClass;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public E findById(Long id) {
        return id == null ? null : entityManager.find(getEntityClass(), id);
    }

    public E findByCode(String code) {
        if (code == null) return null;
        List<E> l = list(new PaginationConfiguration(0, 1, Map.of("code", code)));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Rows matching the filters ("field", "inList field", "toRange field", "fromRange field"), by id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<E> list(PaginationConfiguration config) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<E> q = cb.createQuery(getEntityClass());
        Root<E> root = q.from(getEntityClass());
        List<Predicate> where = new ArrayList<>();
        if (config != null && config.getFilters() != null) {
            config.getFilters().forEach((key, value) -> {
                String[] k = key.trim().split("\\s+", 2);
                Path<Object> path = (Path) root;
                for (String part : k[k.length - 1].split("\\.")) path = path.get(part);
                Class<?> type = path.getJavaType();
                switch (k.length == 2 ? k[0] : "") {
                    case "" -> where.add(value == null ? cb.isNull(path) : cb.equal(path, coerce(type, value)));
                    case "inList" -> {
                        Collection<?> values = (Collection<?>) value;
                        where.add(values.isEmpty() ? cb.disjunction() : path.in(values.stream().map(v -> coerce(type, v)).toList()));
                    }
                    case "toRange" -> where.add(cb.lessThanOrEqualTo((Expression<Comparable>) (Expression) path, (Comparable) coerce(type, value)));
                    case "fromRange" -> where.add(cb.greaterThanOrEqualTo((Expression<Comparable>) (Expression) path, (Comparable) coerce(type, value)));
                    default -> throw new IllegalArgumentException("unknown filter " + key);
                }
            });
        }
        q.select(root).where(where.toArray(new Predicate[0])).orderBy(cb.asc(root.get("id")));
        TypedQuery<E> tq = entityManager.createQuery(q);
        if (config != null && config.getFirstRow() != null) tq.setFirstResult(config.getFirstRow());
        if (config != null && config.getNumberOfRows() != null) tq.setMaxResults(config.getNumberOfRows());
        return tq.getResultList();
    }

    /** Filter value converted to the attribute's type (numbers of another class, enum names). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object coerce(Class<?> type, Object v) {
        if (v instanceof Number n && !type.isInstance(v)) {
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
            if (type == BigDecimal.class) return new BigDecimal(n.toString());
        }
        if (v instanceof String s && type.isEnum()) return Enum.valueOf((Class) type, s);
        return v;
    }

    /** Persists and flushes, so the id is set. */
    public void create(E e) {
        entityManager.persist(e);
        entityManager.flush();
    }

    public E update(E e) {
        return entityManager.merge(e);
    }

    /** The entity re-read from the database when managed, else retrieved by id. */
    public E refreshOrRetrieve(E e) {
        if (e == null) return null;
        if (entityManager.contains(e)) {
            entityManager.refresh(e);
            return e;
        }
        return findById(e.getId());
    }

    public void commit() {
        entityManager.flush();
    }
}
