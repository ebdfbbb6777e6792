package com.syrelia.app.io.model;

/**
 * The publisher of a book, from the publishers table.
 */
public class Publisher extends IdName {
}
