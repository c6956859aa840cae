// Stand-in for the Cyberix platform: base of every entity (generated id).
package org.cyberix.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseEntity {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    public Long getId() { return id; }

    @Override
    public String toString() { return getClass().getSimpleName() + "#" + id; }
}
