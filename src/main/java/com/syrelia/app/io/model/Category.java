package com.syrelia.app.io.model;

/**
 * One category of a series, from the categories table.
 */
public class Category extends IdName {
}
