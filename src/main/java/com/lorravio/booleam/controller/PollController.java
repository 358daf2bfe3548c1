package com.lorravio.booleam.controller;

import android.content.Context;

import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.remote.PollWebService;

import org.json.JSONObject;

/**
 * Poll operations against the server. Each method creates its own PollWebService, so no state is
 * shared between calls.
 */
public class PollController {

	private Context mContext;

	public PollController(Context context) {
		mContext = context;
	}

	/**
	 * Controller method to save a new poll
	 * 
	 * @param poll
	 *            - poll model to get the data from
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject saveOrUpdatePoll(Poll poll) {

		PollWebService pollWebService = new PollWebService();
		// TODO : Conectar con webservice para guardar un poll

		return null;
	}

	/**
	 * Controller method to delete a poll (and all its related entities)
	 * 
	 * @param pollId
	 *            - id of the poll
	 * @return response - String with response from the server
	 */
	public String deletePoll(String pollId) {

		PollWebService pollWebService = new PollWebService();
		// TODO : Conectar con webservice para borrar un poll

		return null;
	}

	/**
	 * Controller method to publish a poll
	 * 
	 * @param pollId
	 *            - id of the poll
	 * @return response - String with the response from the server
	 */
	public String publishPoll(String pollId) {

		PollWebService pollWebService = new PollWebService();
		// TODO : Conectar con webservice para publicar un poll

		return null;
	}

	/**
	 * Controller method to pause or resume a poll
	 * 
	 * @param pollId
	 *            - id of the poll
	 * @return response - String with the response from the server
	 */
	public String pauseOrResumePoll(String pollId) {

		PollWebService pollWebService = new PollWebService();
		// TODO : Conectar con webservice para pausar/despausar un poll

		return null;
	}
	
	/**
	 * Youtube Video Id/Embedded Check 
	 * 
	 * @param videoId
	 *            - id of the video
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject checkYoutubeVideoId(String videoId) {

		PollWebService pollWebService = new PollWebService();

		// The video id is sent as given. No language or user is attached, unlike the other
		// controllers' requests.
		JSONObject response = pollWebService
				.checkVideoId(videoId);
		
		System.out.println("response: "+response);
		
		return response;
	}

}
