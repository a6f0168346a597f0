/*
 * Builds a TreeNode tree from an entity's design-time metadata for field selection. There is one
 * root node for the bill and one child per entity (the head, entries and subentries) that passes
 * the option filters. Under each entity sit its field nodes, and basedata fields can be expanded
 * into their referenced entity's properties through PropTreeBuildHelper. The constructor indexes
 * the metadata, resolves the root entity and fills includeHead and matchedEntitys from the option,
 * and build() then reads that state. Entity nodes that end up with no children are left out of the
 * result.
 */
package kd.hr.brm.formplugin.web.copybos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MasterIdField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;

/**
 *<p> 单据实体字段树<br/>
 ***/
public class EntityFieldTreeBuilderImpl {
	private EntityMetadata entityMetadata;
	private MainEntity rootEntity;
	private EntityFieldTreeBuildOption option;
	/**
	 * Whether the head (MainEntity) node is built. It stays true unless a current entity is set
	 * that is not the main entity and parent inclusion is off.
	 */
	private boolean includeHead = true;
	/**
	 * Ids of the entities allowed as entry nodes. When empty, canAddEntry lets every non-head
	 * entity through.
	 */
	private Set<String> matchedEntitys = new HashSet<String>();

	/**
	 * Acts only when the option names a current entity. Example: current entity is subentry E2
	 * with parent E1, and includeParentEntity is on; this gives matched {E2, E1} and includeHead
	 * true. If the id is not found in the metadata, only that id is matched and includeHead keeps
	 * its default of true.
	 */
	private void initParameter(){
		if (StringUtils.isNotBlank(option.getCurrentEntity())) {
			matchedEntitys.add(option.getCurrentEntity());
			EntityItem<?> currItem = this.entityMetadata.getItemById(option.getCurrentEntity());
			if (currItem != null) {
				// With parent inclusion on, the head is always kept; this covers an entry entity's
				// parent, since only a subentry's parent id is added below.
				includeHead = (option.isIncludeParentEntity()) || (currItem instanceof MainEntity);
				if (option.isIncludeParentEntity()
						&& (currItem instanceof SubEntryEntity)) {
					matchedEntitys.add(currItem.getParentId());
				}
				// Adds direct children only, meaning items whose parent id equals the current
				// entity's id; grandchildren are not added.
				if (option.isIncludeChildEntity()) {
					for (EntityItem<?> item : this.entityMetadata.getEntitys()) {
						if (StringUtils.equals(currItem.getId(),
								item.getParentId())) {
							matchedEntitys.add(item.getId());
						}
					}
				}
			}
		}
	}
	
	/**
	 * 配置实现
	 * @param entityMetadata
	 * @param option
	 */
	public EntityFieldTreeBuilderImpl(EntityMetadata entityMetadata,
			EntityFieldTreeBuildOption option) {
		this.entityMetadata = entityMetadata;
		// The index is built before the root lookup here and before the getItemById lookups in
		// initParameter.
		this.entityMetadata.createIndex();
		this.rootEntity = this.entityMetadata.getRootEntity();
		this.option = option;
		// A null option is replaced by a default option. initParameter must run after this,
		// because it reads option.
		if (this.option == null) {
			this.option = new EntityFieldTreeBuildOption();
		}
		initParameter();
	}
	
	/**
	 * [构造树]<br/>
	 *@return    TreeNode
	 */
	public TreeNode build(){
		TreeNode root = buildRootNode();
		TreeNode entityNode;
		for (Entity<?, ?> entity:this.entityMetadata.getEntitys()) {
			// The head is gated only by includeHead. Other entities need onlyBillHead to be off
			// and must also pass canAddEntry.
			if((entity instanceof MainEntity)?includeHead:(!option.isOnlyBillHead()?canAddEntry(entity):false)){
				entityNode = buildEntityAndFields(entity);
				if(entityNode!=null){
					// An entity whose fields were all filtered out, and that has no primary-key
					// nodes, is dropped from the tree.
					if(entityNode.getChildren()!=null&&!entityNode.getChildren().isEmpty()){
						root.addChild(entityNode);
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * [构造实体对应树根节点]<br/>
	 *@return    TreeNode
	 */
	private TreeNode buildRootNode(){
		// The root's id is the entity key and its data is the entity id, with an empty parent id.
		// When the name is null the text falls back to the key and the long text is left unset.
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId(this.rootEntity.getKey());
		root.setIsOpened(true);
		root.setData(this.rootEntity.getId());
		if(this.rootEntity.getName()==null){
			root.setText(this.rootEntity.getKey());
		}else{
			root.setText(this.rootEntity.getName().toString());
			root.setLongText(root.getText());
		}
		return root;
	}
	
	/**
	 * 构造实体节点
	 * @param entity
	 * @return
	 */
	private TreeNode buildEntityNode(Entity<?,?> entity){
		// The head node gets the fixed id "_headNode_" and the root's id as data, while entry
		// nodes use their own key and id. For entries, the text carries a localized suffix but the
		// long text does not. Example: entry "明细" gives text "明细(单据体)" and long text "明细".
		TreeNode entityNode = new TreeNode();
		if(entity instanceof MainEntity){
			entityNode.setParentid(this.rootEntity.getKey());
			entityNode.setId("_headNode_");
			entityNode.setData(this.rootEntity.getId());
			entityNode.setText(ResManager.loadKDString("单据头", "EntityFieldTreeBuilderImpl_0", "bos-metadata", new Object[0]));
			entityNode.setLongText(entityNode.getText());
		}else{
			entityNode.setParentid(this.rootEntity.getKey());
			entityNode.setId(entity.getKey());
			entityNode.setData(entity.getId());
			String entityTypeName = (entity instanceof SubEntryEntity)?ResManager.loadKDString("(子单据体)",
					"EntityFieldTreeBuilderImpl_1","bos-metadata", new Object[0]):ResManager.loadKDString("(单据体)",
							"EntityFieldTreeBuilderImpl_2","bos-metadata", new Object[0]);
			if(entity.getName()==null){
				entityNode.setText(entity.getKey()+entityTypeName);
			}else{
				entityNode.setText(entity.getName().toString()+entityTypeName);
			}
			entityNode.setLongText(entity.getName()==null?entity.getKey():entity.getName().toString());
		}
		return entityNode;
	}
	
	/**
	 * 构造实体及其所属字段
	 * @param entity
	 * @return
	 */
	private TreeNode buildEntityAndFields(Entity<?,?> entity){
		// entityText stays null for the head, so head field long texts get no prefix. For entries
		// it is the bare entity name, which prefixes each field's long text, e.g. "明细.数量(qty)".
		TreeNode entityNode = buildEntityNode(entity);
		String entityText = null;
		if(!(entity instanceof MainEntity)){
			entityText = entityNode.getLongText();
			
		}
		// Primary-key and row-number nodes are added before any field node.
		if(option.isIncludePKField()){
			entityNode.addChildren(buildPKFieldNode(entity,entityNode));
		}
		TreeNode bdFldNode;
		for (EntityItem<?> entityItem : entity.getItems()) {	
			// Items that are not fields, or that fail the class filters, are skipped. The branches
			// below are tested in order, and only the first match builds the item's nodes.
			if (!(entityItem instanceof  Field)||!canAddField((Field<?>)entityItem)) {		
				continue;
			} else if( entityItem instanceof MulBasedataField){
				TreeNode muliBDFldNode =buildMuliBaseFieldNode((MulBasedataField)entityItem, entityNode,entityText);
				if(muliBDFldNode!=null){
					entityNode.addChild(muliBDFldNode);
				}
			}else if(entityItem instanceof BasedataField){
					bdFldNode = buildBaseFieldNode((AbstractBasedataField<?>)entityItem, entityNode,entityText);
				if(bdFldNode!=null){
					entityNode.addChild(bdFldNode);
				}
			}else if(entityItem instanceof MasterIdField&&((MasterIdField)entityItem).getMasterIdType()==2){
				bdFldNode = buildBaseFieldNode((AbstractBasedataField<?>)entityItem, entityNode,entityText);
				if(bdFldNode!=null){
					entityNode.addChild(bdFldNode);
				}
			}else if((!option.isOutKey())){
				entityNode.addChild(buildFieldNode((Field<?>)entityItem, entityNode,entityText));
			}else{
				List<TreeNode> childNodes = buildPropNodes((Field<?>)entityItem, entityNode,entityText);
				for(TreeNode node:childNodes){
					entityNode.addChild(node);
				}
			}
		}
		return entityNode;		
	}
	
	/**
	 * 构造基础资料字段节点
	 * @param bdField
	 * @param parentNode
	 * @param parentText
	 * @return
	 */
	private TreeNode buildBaseFieldNode(AbstractBasedataField<?> bdField, TreeNode parentNode,String parentText) {
		// Always builds the plain field node. It adds reference children only when
		// includeBDRefProp is on, the referenced entity id is not blank and that id resolves to an
		// entity number. Example: field 部门 with key dept gives the id node "部门(dept.id)" when the
		// primary key is named id. It also gives a ref node with text "名称(dept.name)" and long
		// text "部门.名称(dept.name)".
		TreeNode bdFieldNode = buildFieldNode(bdField, parentNode,parentText);
		String capPreFix = bdField.getName()==null?bdField.getKey():bdField.getName().toString();
		if(option.isIncludeBDRefProp()){
			String refBaseEntityId = bdField.getBaseEntityId();
			if(StringUtils.isBlank(refBaseEntityId)){
				return bdFieldNode;
			}
			String refBaseEntityNumber = MetadataDao.getEntityNumberById(refBaseEntityId);
			if(refBaseEntityNumber==null){
				return bdFieldNode;
			}
			BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType(refBaseEntityNumber);
			bdFieldNode.setText(capPreFix + "("+bdField.getKey()+")");
			List<TreeNode> refPropNodes = PropTreeBuildHelper.buildRefBaseDataTypeNodes(dt, bdFieldNode, bdField.getKey(), "", option);
			// The primary-key node is added only when at least one reference property passed the
			// filters. It goes first among the children.
			if(!refPropNodes.isEmpty()){
				TreeNode idNode = PropTreeBuildHelper.buildPropNode(dt.getPrimaryKey(), bdFieldNode, bdField.getKey(), "", option.isDynamicText()) ;
				idNode.setText(bdField.getName().getLocaleValue()+"("+idNode.getId()+")");
				idNode.setLongText(idNode.getText());
				bdFieldNode.addChild(idNode);
				for (TreeNode refPropNode : refPropNodes) {
					String text =  refPropNode.getText();
					if (StringUtils.isNotBlank(capPreFix)) {
						refPropNode.setLongText(capPreFix + "." + text);
					} else {
						refPropNode.setLongText(text);
					}
				}
				bdFieldNode.addChildren(refPropNodes);
			}
		}
		return bdFieldNode;
	}
	
	
	/**
	 * [构造多选基础资料字段节点]<br>
	 *@param muliBDField
	 *@param parentNode
	 *@param parentText
	 *@return    TreeNode
	 */
	private TreeNode buildMuliBaseFieldNode(MulBasedataField muliBDField,TreeNode parentNode,String parentText) {
		// Same flow as the single-select case, but the referenced type is loaded as a sub-type
		// restricted to the field's runtime reference properties.
		TreeNode bdFieldNode = buildFieldNode(muliBDField, parentNode,parentText);
		if(option.isIncludeBDRefProp()){
			String refBaseEntityId = muliBDField.getBaseEntityId();
			if(StringUtils.isBlank(refBaseEntityId)){
				return bdFieldNode;
			}
			String refBaseEntityNumber = MetadataDao.getEntityNumberById(refBaseEntityId);
			if(refBaseEntityNumber==null){
				return bdFieldNode;
			}
			if(bdFieldNode==null){
				bdFieldNode = buildFieldNode(muliBDField, parentNode,parentText);
			}
			BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getSubDataEntityType(refBaseEntityNumber,muliBDField.getRuntimeRefProps());
			String capPrefix = muliBDField.getName().toString();
			List<TreeNode> refPropNodes = PropTreeBuildHelper.buildRefBaseDataTypeNodes(dt, bdFieldNode, muliBDField.getKey(), "", option);
			if(!refPropNodes.isEmpty()){
				TreeNode idNode = PropTreeBuildHelper.buildPropNode(dt.getPrimaryKey(), bdFieldNode, muliBDField.getKey(), "", option.isDynamicText()) ;
				idNode.setText(muliBDField.getName().getLocaleValue()+"("+idNode.getId()+")");
				// Here the id node is appended last and goes through the filter below; its long text
				// is set after the loop, as in the single-select case, where it is never filtered.
				refPropNodes.add(idNode);
				Iterator<TreeNode> refPropNodeItertor = refPropNodes.iterator();
				while(refPropNodeItertor.hasNext()){
					TreeNode refPropNode = refPropNodeItertor.next();
					String text = refPropNode.getText();
					if (StringUtils.isNotBlank(capPrefix)) {
						refPropNode.setLongText(capPrefix + "." + text);
					} else {
						refPropNode.setLongText(text);
					}
					// 只保留名称和编码属性
					if (option.isSpecialTreatmentMulBDProp()){
						// Keeps a node only when the last dot segment of its id equals the type's
						// name or number property. Example: "tags.number" is kept when the number
						// property is "number", while "tags.id" is removed.
						String[] ids = refPropNode.getId().split("\\.");
						int length = ids.length;
						if(!ids[length-1].equals(dt.getNameProperty())&&!ids[length-1].equals((dt.getNumberProperty()))){
							refPropNodeItertor.remove();
						}
					}
				}
				idNode.setLongText(idNode.getText());
				bdFieldNode.addChildren(refPropNodes);
			}
		}
		return bdFieldNode;
	}
	
	/**
	 * [构造实体的主键节点和子实体行号节点]<br/>
	 *@param entity
	 *@param parentNode
	 *@return    List<TreeNode>
	 */
	private List<TreeNode> buildPKFieldNode(Entity<?,?> entity,TreeNode parentNode){
		// Produces "<key>.id", plus "<key>.seq" for entry entities, under the entity node's id.
		// Text uses the locale name, or the key when the name is null. For the head, the id uses
		// the head entity's key, not "_headNode_".
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		String entityName = entity.getName()==null?entity.getKey():entity.getName().getLocaleValue();
		TreeNode idNode = new TreeNode(parentNode.getId(),entity.getKey()+".id",entityName);
		nodes.add(idNode);
		if(entity instanceof EntryEntity){
			TreeNode seqNode = new TreeNode(parentNode.getId(),entity.getKey()+".seq",
					String.format(ResManager.loadKDString("%s.序号", "EntityFieldTreeBuilderImpl_7","bos-metadata", new Object[0]),entityName));
			nodes.add(seqNode);
		}
		return nodes;
	}
	
	/**
	 * [构造字段节点]<br/>
	 *@param field
	 *@param parentNode
	 *@param parentText
	 *@return    TreeNode
	 */
	private TreeNode buildFieldNode(Field<?> field,TreeNode parentNode,String parentText){
		// The id is the field key when outKey is on and the field id otherwise, while data is
		// always the field id. Example: parentText "明细" with field 数量 and key qty gives text
		// "数量(qty)" and long text "明细.数量(qty)".
		TreeNode node = new TreeNode();
		node.setParentid(parentNode.getId());
		node.setId(option.isOutKey()?field.getKey():field.getId());
		node.setData(field.getId());
		node.setType(field.getClass().getSimpleName());
		node.setText(field.getName().toString()+"("+field.getKey()+")");
		String longText = node.getText();
		if(StringUtils.isNotBlank(parentText)){
			longText = parentText + "." + longText;
		}
		node.setLongText(longText); 
		return node;
	}
	
	/**
	 * [构造字段动态属性节点]<br/>
	 *@param field
	 *@param parentNode
	 *@param parentText
	 *@return    List<TreeNode>
	 */
	private List<TreeNode> buildPropNodes(Field<?> field,TreeNode parentNode,String parentText){
		// Converts each map from the field's entity tree nodes, reading its "Id", "Name" and
		// "Type" entries. The key serves as both id and data.
		List<TreeNode> nodes = new ArrayList<TreeNode>(10);
		List<Map<String,Object>> items = field.createEntityTreeNodes(true, 2,false);
		for(Map<String,Object> item:items){
			String key=(String)item.get("Id");
			String name=(String)item.get("Name");
			TreeNode node = new TreeNode();
			node.setParentid(parentNode.getId());
			node.setId(key);
			node.setData(key);
			node.setType((String)item.get("Type"));
			node.setText(name+"("+key+")");
			String longText = node.getText();
			if(StringUtils.isNotBlank(parentText)){
				longText = parentText + "." + longText;
			}
			node.setLongText(longText); 
			nodes.add(node);
		}
		return nodes;
	}
	
	/**
	 * [是否可以添加实体]<br/>
	 *@param entity
	 *@return    boolean
	 */
	private boolean canAddEntry(Entity<?, ?> entity) {
		// An empty set, meaning no current entity was given, allows every entity. Otherwise the
		// entity matches by either its id or its key.
		if(!this.matchedEntitys.isEmpty()){
			return this.matchedEntitys.contains(entity.getId())||this.matchedEntitys.contains(entity.getKey());
		}
		return true;
	}
	
	/**
	 * [是否可以添加字段]<br/>
	 *@param field
	 *@return    boolean
	 */
	private boolean canAddField(Field<?> field){
		// A field is rejected when its class is, or extends, any invalid type. When matched types
		// are given, the class must also match one of them.
		if(BuildHelper.isAssignableFrom(option.getInvalidClassTypes(), field.getClass())){
			return false;
		}
		if(!option.getMatchedClassTypes().isEmpty()&&!BuildHelper.isAssignableFrom(option.getMatchedClassTypes(), field.getClass())){
			return false;
		}
		return true;
	}
}
