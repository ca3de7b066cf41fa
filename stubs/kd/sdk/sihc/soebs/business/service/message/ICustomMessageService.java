// Stand-in for the sibling module's API: an extension that rewrites the titles, sender and template values of a
// collect task's messages (keys emailTitle, systemTitle, senderName; any other key is a template value).
package kd.sdk.sihc.soebs.business.service.message;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICustomMessageService {
    Map<String, Object> replaceCustomMessage(DynamicObject collectTask);
}
