package com.syrelia.app.io.model;

/**
 * The content provider of a book, from the providers table.
 */
public class Provider extends IdName {
}
