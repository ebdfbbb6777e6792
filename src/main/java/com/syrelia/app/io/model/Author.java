package com.syrelia.app.io.model;

/**
 * One author of a book, from the authors table.
 */
public class Author extends IdName {
}
