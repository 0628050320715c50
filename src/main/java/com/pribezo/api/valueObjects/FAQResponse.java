/*
 * Reply of the getFAQ call: question and answer pairs in faqs.
 */
package com.pribezo.api.valueObjects;

public class FAQResponse extends ResponseBase {
    public FAQ[] faqs;

    public class FAQ {
        public String question;
        public String answer;
    }
}
