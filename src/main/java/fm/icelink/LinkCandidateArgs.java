package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A local candidate a link gathered, or a remote candidate added to it.
 */
public class LinkCandidateArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private Candidate _candidate;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	public Conference getConference()
	{
		return _conference;
	}

	public void setConference(Conference value)
	{
		_conference = value;
	}

	public Candidate getCandidate()
	{
		return _candidate;
	}

	public void setCandidate(Candidate value)
	{
		_candidate = value;
	}

	/**
	 * Serializes the candidate; the link and conference are left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// Only the candidate is written under the key candidate, so reading the JSON back gives no
		// link or conference.
		json.put("candidate", Candidate.toJsonObject(_candidate));
		return json.toString();
	}
}
