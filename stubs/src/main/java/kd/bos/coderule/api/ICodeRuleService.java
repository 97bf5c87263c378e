// Stand-in for the host platform's kd.bos.coderule.api.ICodeRuleService.
package kd.bos.coderule.api;

/** The code-rule service interface; numbering goes through CodeRuleServiceHelper. */
public interface ICodeRuleService {
}
