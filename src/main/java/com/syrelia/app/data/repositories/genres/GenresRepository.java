/*
 * Declares the read of all genres as an Observable array.
 */
package com.syrelia.app.data.repositories.genres;

import com.syrelia.app.io.model.Genre;

import rx.Observable;

public interface GenresRepository {

    Observable<Genre[]> getGenres();
}
