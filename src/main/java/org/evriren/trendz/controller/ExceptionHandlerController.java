/*
 * Maps a few exception types thrown from controllers to HTTP replies whose body is only the
 * exception message. Invalid UUIDs and view errors become 400, and the two view not-found types
 * become 404. Exceptions of any other type are left to Spring's default handling.
 */
package org.evriren.trendz.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.evriren.trendz.exception.view.TrendzViewException;
import org.evriren.trendz.exception.view.ViewCollectionNotFoundException;
import org.evriren.trendz.exception.view.ViewConfigNotFoundException;
import org.evriren.trendz.tools.UUIDUtils;

/**
 * ONLY For user errors of controller.
 */
@RestControllerAdvice
public class ExceptionHandlerController {

    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerController.class);

    @ExceptionHandler({UUIDUtils.UUIDException.class})
    public ResponseEntity<?> handleInvalidUuidException(UUIDUtils.UUIDException ex, WebRequest request) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(ex.getMessage());
    }

    @ExceptionHandler({TrendzViewException.class})
    public ResponseEntity<?> handleViewException(TrendzViewException ex, WebRequest request) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(ex.getMessage());
    }

    /**
     * Spring picks the handler whose declared type is nearest to the thrown exception, so these
     * two types get 404 here even where the TrendzViewException handler above would also match.
     */
    @ExceptionHandler({ViewCollectionNotFoundException.class, ViewConfigNotFoundException.class})
    public ResponseEntity<?> handleNotFoundException(TrendzViewException ex, WebRequest request) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ex.getMessage());
    }

}
