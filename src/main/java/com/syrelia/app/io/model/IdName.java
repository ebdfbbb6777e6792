package com.syrelia.app.io.model;

/**
 * Id and name shared by the small lookup models (Author, Publisher, Provider, Category, Genre,
 * Topic). Ids stay strings, numeric ones included.
 */
abstract class IdName {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
