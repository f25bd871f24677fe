/*
 * Holds one FAQ entry: a fixed id with a question and answer that can be changed in place, so
 * every holder of the same object sees the edits.
 */
package de.zalvalio.model;

/** Ein FAQ-Eintrag aus faqs.yml. */
public class FaqEntry {

    private final int id;
    private String    question;
    private String    answer;

    public FaqEntry(int id, String question, String answer) {
        this.id       = id;
        this.question = question;
        this.answer   = answer;
    }

    public int    getId()                 { return id; }
    public String getQuestion()           { return question; }
    public void   setQuestion(String v)   { this.question = v; }
    public String getAnswer()             { return answer; }
    public void   setAnswer(String v)     { this.answer = v; }
}
