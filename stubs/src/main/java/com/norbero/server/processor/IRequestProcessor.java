// Stand-in for the platform's request processing API (com.norbero.server.processor), which cannot be had here.
package com.norbero.server.processor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the requests that name its service property request.id. */
public interface IRequestProcessor {
	void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
